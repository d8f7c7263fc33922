/*
 * Keeps the current user's record (id, login time, register time) in an encrypted file under the
 * pasteboard path and loads it into memory on first access. setUserId checks the id, passes it to
 * mob tracking and the service, then refreshes or replaces the record and saves it. Only when that
 * save succeeds does it queue a userLogin request and report successful authorization to the
 * integration check. The other public methods queue cheater and JSON-data requests on the transfer
 * manager's sending buffer. The cached record is loaded, replaced and cleared inside
 * synchronized(this) blocks.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Function;
import games.my.mrgs.utils.optional.Optional;
import games.my.mrgs.utils.optional.Supplier;

import java.io.File;
import java.util.UUID;

public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * Empty means either not loaded yet or no user, so each access retries the disk load while it
     * stays empty.
     */
    private Optional<MRGSMap> currentUserInfo = Optional.empty();

    private static final String _extension = ".properties";

    /**
     * loginTime and registerTime share one MRGS.timeUnix() reading, so a new record starts with
     * both times equal.
     */
    private MRGSMap createUserEntry(String userId) {
        MRGSLog.function();

        MRGSMap user = new MRGSMap();
        user.addObject("userId", userId);
        int now = MRGS.timeUnix();
        user.addObject("loginTime", now);
        user.addObject("registerTime", now);

        return user;
    }

    /**
     * The outer check skips locking once a record is cached, and the inner check under the lock
     * stops two threads from both loading. If the file yields nothing, the field stays empty and
     * later calls try again.
     */
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    /**
     * logoutCurrentUser ignores this result, so if the delete fails the file stays and the next
     * access loads it again.
     */
    private boolean resetUserInfo() {
        return new File(getUserInfoPath()).delete();
    }

    /**
     * The request has a GET part naming the action and a POST part holding the record. After the
     * request is queued, a server data load is started.
     */
    private void sendUserInfo(MRGSMap data) {
        MRGSLog.function();

        MRGSMap send = new MRGSMap();
        send.addObject("GET", new MRGSMap("action", "userLogin"));

        MRGSMap post = new MRGSMap();
        post.addObject("user", data);
        send.addObject("POST", post);

        MRGSTransferManager.addToSendingBuffer(send);

        MRGSServerData.getInstance().loadData();
    }

    /*
     * Generates random user identifier. Call MRGSUsers.setUserId to assign special identifier to user.
     */
    @Override
    public String generateUserIdentifier() {
        // Hashes a fresh random UUID string, so each call gives a new value.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public MRGSUser getCurrentUser() {
        MRGSMap data = getCurrentUserInfoOptional().orElse(null);
        if (data == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        } else {
            return MRGSUserImpl.from(data);
        }
    }

    @Override
    public String getCurrentUserId() {
        // The supplier runs only when no user is loaded, and logs before returning null.
        return getCurrentUserIdOptional().orElseGet(new Supplier<String>() {
            @Override
            public String get() {
                MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
                return null;
            }
        });
    }

    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return getCurrentUserInfoOptional().map(new Function<MRGSMap, String>() {
            @Override
            public String apply(MRGSMap data) {
                return (String) data.get("userId");
            }
        });
    }

    /**
     * The file name is fixed, so only one user record is stored at a time and a new id overwrites
     * it.
     */
    String getUserInfoPath() {
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }

    /**
     * Reverses saveUsersInfo: it reads the bytes, decodes them with the same derived key, then
     * unarchives them. A missing file, a null decode result or any exception (including a record
     * that is not an MRGSMap) gives empty.
     */
    Optional<MRGSMap> loadUserInfo() {
        try {
            byte[] encodedData = MRGSFileManager.readFile(getUserInfoPath());
            if (encodedData == null) {
                return Optional.empty();
            }

            byte[] encriptKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();
            byte[] serialized = MRGS.decode(encodedData, encriptKey);
            if (serialized != null) {
                MRGSArchive archive = MRGSArchive.archiveWithData(serialized);
                return Optional.ofNullable((MRGSMap) archive.decodeObject());
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        // Clearing the cache and deleting the file under the same lock means a lazy load, which
        // runs under this lock, can't read the file between the two steps.
        synchronized (this) {
            currentUserInfo = Optional.empty();
            resetUserInfo();
        }
    }

    @Override
    public void markUserAsCheater(int score, int idUser) {
        markUserAsCheater(score, idUser, null);
    }

    @Override
    public void markUserAsCheater(int score, int idUser, String comment) {
        MRGSMap params = new MRGSMap();
        params.addObject("want", score);
        params.addObject("have", idUser);
        if (comment != null) {
            params.addObject("comment", comment);
        }

        MRGSMap send = new MRGSMap();
        send.put("GET", new MRGSMap("action", "userCheater"));
        send.put("POST", new MRGSMap("params", params));

        MRGSTransferManager.addToSendingBuffer(send);
    }

    /**
     * Archives the record, encodes it with the key and writes it to the fixed path. It returns
     * false for empty input or any exception, and otherwise returns writeFile's result.
     */
    boolean saveUsersInfo(Optional<MRGSMap> userInfo) {
        synchronized (this) {
            if (!userInfo.isPresent()) {
                MRGSLog.error("can`t save, usersInfo is null");
                return false;
            }

            try {
                MRGSArchive archive = MRGSArchive.archiveWithObject(userInfo.get());
                byte[] encodedData = archive.encodeObject();
                byte[] encriptKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();
                byte[] serialized = MRGS.encode(encodedData, encriptKey);
                return MRGSFileManager.writeFile(serialized, getUserInfoPath());
            } catch (Exception e) {
                MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
                return false;
            }
        }
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        // A null or empty string sends nothing.
        if (MRGSStringUtils.isEmpty(jsonData)) {
            return;
        }
        MRGSMap params = new MRGSMap();
        // When no user is loaded, userId is sent as an empty string.
        params.addObject("userId", getCurrentUserIdOptional().orElse(""));
        params.addObject("jsonDada", jsonData);

        MRGSMap send = new MRGSMap();
        send.put("GET", new MRGSMap("action", "userJsonData"));
        send.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(send);
    }

    @Override
    public void setUserId(String userId) {
        synchronized (this) {
            // get() can't fail here, because setUserIdInternal returns true only after
            // saveUsersInfo accepted a record that was present.
            if (setUserIdInternal(userId)) {
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    boolean setUserIdInternal(String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);

        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // Tracking and the service get the id before the record changes, so they receive it even
        // if the save below fails.
        MRGSMobTrackingDispatcher.dispatchUserId(userId);

        ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);

        // This check may first load the stored record from disk. Example: the stored id is "abc".
        // setUserId("abc") keeps the record, updates only loginTime and keeps registerTime.
        // setUserId("xyz") replaces the record with a new one whose two times are equal.
        if (getCurrentUserIdOptional().orElse("").equals(userId)) {
            currentUserInfo.ifPresent(new Consumer<MRGSMap>() {
                @Override
                public void accept(MRGSMap user) {
                    user.setObject("loginTime", MRGS.timeUnix());
                }
            });
        } else {
            currentUserInfo = Optional.of(createUserEntry(userId));
        }

        return saveUsersInfo(currentUserInfo);
    }
}
