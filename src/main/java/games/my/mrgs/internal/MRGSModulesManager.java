/*
 * Discovers SDK modules by reflectively instantiating each class named in MRGSModules that is
 * present at runtime. Each module is initialised, and lifecycle, remote-config and
 * integration-check callbacks are then fanned out to every module implementing the matching
 * listener interface. During init the manager remembers the modules that act as AppsFlyerProvider
 * and MobTrackingBridge so later calls can reach them directly. An init failure is logged and
 * reported to MRGSIntegrationCheck and does not stop the remaining modules. Callbacks arriving
 * before initModules see an empty list and do nothing.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MRGSModulesManager implements OnIntegrationInterceptor
{

	/**
	 * Empty until initModules fills it. Order follows MRGSModules.values(), which is also the
	 * order callbacks are delivered in.
	 */
	private List<MRGSModule> mrgsModules = new ArrayList<>();

	private AppsFlyerProvider appsFlyerProvider;
	private MobTrackingBridge mobTrackingBridge;

	/**
	 * Absent classes are skipped. A class whose constructor fails yields an Instance with a null
	 * object, which is also skipped, so the result may hold fewer modules than the enum.
	 */
	private List<MRGSModule> createModules()
	{
		// Capacity is the full enum size, an upper bound on how many modules can be found.
		List<MRGSModule> result = new ArrayList<>(MRGSModules.values().length);

		for (MRGSModules module : MRGSModules.values())
		{
			String className = module.fullName();

			if (MRGSReflection.isClassExists(className))
			{
				MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(className);
				if (instance.getOriginalInstance() != null)
				{
					result.add((MRGSModule) instance.getOriginalInstance());
				}
			}
		}
		return result;
	}

	public String getAppsFlyerId(Context context)
	{
		// Without an initialised provider module, the ID comes from AppsFlyerUtils using the
		// context.
		return appsFlyerProvider != null ? appsFlyerProvider.getAppsFlyerId() : AppsFlyerUtils.getAppsFlyerId(context);
	}

	public MobTrackingBridge getMobTrackingBridge()
	{
		// Null until a module implementing MobTrackingBridge initialises successfully.
		return mobTrackingBridge;
	}

	public void initModules(MRGService service,
                            MRGServiceParams params,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> initParams,
                            Map<String, JSONObject> configs)
	{
		// Makes initialisation one-shot once any module exists. If no module class was found, the
		// list stays empty and a later call searches again.
		if (mrgsModules.isEmpty())
        {
            mrgsModules = createModules();

            for (MRGSModule module : mrgsModules)
            {
                try
                {
                    // A module whose init returns false or throws stays in mrgsModules, so it
                    // still receives every later callback.
                    if (module.init(service, params, initParams, configs))
                    {
                        MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(), module.getVersionString()));

                        // These checks are independent, so one module may fill both roles. If
                        // several qualify, the last one initialised wins.
                        if (module instanceof AppsFlyerProvider)
                        {
                            appsFlyerProvider = (AppsFlyerProvider) module;
                            MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                        }

                        if (module instanceof MobTrackingBridge)
                        {
                            mobTrackingBridge = (MobTrackingBridge) module;
                            MRGSLog.d("MobTrackingBridge was found");
                        }
                    }
                    else
                    {
                        // A false return only flags the integration check generally, while an
                        // exception below records the module name and message as a problem.
                        MRGSLog.d("Couldn't initialise module " + module.getName() + "!!!");

                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    }

                }
                catch (Throwable e)
                {
                    MRGSLog.error("Couldn't initialise module " + module.getName() + " : " + e.getMessage());

                    MRGSIntegrationCheck.getInstance().addProblems(module.getName(), e.getMessage());
                }
            }
        }
	}

	/**
	 * Each of these relays simply calls the same-named MRGSLifecycleListener method on every
	 * module that implements it, in list order.
	 */
	public void onAppStart(Activity activity)
	{
		for (MRGSModule module : mrgsModules)
        {
            if (module instanceof MRGSLifecycleListener)
            {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
        }
	}

	public void onAppStop(Activity activity)
	{
        for (MRGSModule module : mrgsModules)
		{
			if (module instanceof MRGSLifecycleListener)
			{
				((MRGSLifecycleListener) module).onAppStop(activity);
			}
		}
	}

	public void onConfigUpdated(MRGSConfig config)
	{
		for (MRGSModule module : mrgsModules)
		{
			if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener)
			{
				((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
			}
		}
	}

	/**
	 * The manager is itself an interceptor and passes each result and request on to every module
	 * that is also one.
	 */
	@Override
	public void onIntegrationResult(CheckIntegrationResult result)
	{
		for (MRGSModule module : mrgsModules)
		{
			if (module instanceof OnIntegrationInterceptor)
			{
				((OnIntegrationInterceptor) module).onIntegrationResult(result);
			}
		}
	}

	@Override
	public void onInterceptRequest(CheckIntegrationRequest request)
	{
		for (MRGSModule module : mrgsModules)
		{
			if (module instanceof OnIntegrationInterceptor)
			{
				((OnIntegrationInterceptor) module).onInterceptRequest(request);
			}
		}
	}

	public void onSetCustomerUserId(String customerUserId)
	{
		// With no AppsFlyer provider module, the ID is not forwarded anywhere.
		if (appsFlyerProvider != null)
		{
			appsFlyerProvider.setCustomerUserId(customerUserId);
		}
	}

	public void onStart(Activity activity)
	{
        for (MRGSModule module : mrgsModules)
		{
			if (module instanceof MRGSLifecycleListener)
			{
				((MRGSLifecycleListener) module).onStart(activity);
			}
		}
	}

	public void onStop(Activity activity)
	{
		for (MRGSModule module : mrgsModules)
		{
			if (module instanceof MRGSLifecycleListener)
			{
				((MRGSLifecycleListener) module).onStop(activity);
			}
		}
	}

}
