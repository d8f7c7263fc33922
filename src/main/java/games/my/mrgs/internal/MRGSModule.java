/*
 * Contract every SDK module implements: name and version info, plus init, which receives the
 * service, its params, the module params keyed by class, and JSON params keyed by string.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

public interface MRGSModule {

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    /**
     * @return true when the module was initialised
     */
    boolean init(MRGService service, MRGServiceParams params,
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
        Map<String, JSONObject> xmlParams);
}
