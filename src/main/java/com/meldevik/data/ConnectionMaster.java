package com.meldevik.data;

/**
 * All of the network and data management in one place.  It makes the connection life cycle and
 * every manager that runs on it.  The order matters:  the login manager comes first, so that on
 * each new connection the login is sent before anything else.
 */
public class ConnectionMaster {

    private final ConnectionLifeCycle connectionLifeCycle = new ConnectionLifeCycle();
    private final LoginManager loginManager = new LoginManager(connectionLifeCycle);
    private final SendManager sendManager = new SendManager(connectionLifeCycle);
    private final PingManager pingManager = new PingManager(connectionLifeCycle);
    private final GeneralInfoManager generalInfoManager = new GeneralInfoManager(sendManager,
            pingManager);
    private final ListManager listManager = new ListManager(sendManager);
    // The data stream managers, each built here on one line (after the ones above):
    private final StreamingAlertsManager streamingAlertsManager =
            new StreamingAlertsManager(connectionLifeCycle, loginManager);
    private final TopListManager topListManager = new TopListManager(connectionLifeCycle);
    private final HistoryManager historyManager = new HistoryManager(sendManager);
    private final ImageCacheManager imageCacheManager = new ImageCacheManager(sendManager);
    private final OddsMakerManager oddsMakerManager = new OddsMakerManager(connectionLifeCycle);

    public ConnectionMaster() {
    }

    public ConnectionBase getConnectionBase() {
        return connectionLifeCycle;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public SendManager getSendManager() {
        return sendManager;
    }

    public PingManager getPingManager() {
        return pingManager;
    }

    public GeneralInfoManager getGeneralInfoManager() {
        return generalInfoManager;
    }

    public ListManager getListManager() {
        return listManager;
    }

    // The data stream managers' getters:

    public StreamingAlertsManager getStreamingAlertsManager() {
        return streamingAlertsManager;
    }

    public TopListManager getTopListManager() {
        return topListManager;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public ImageCacheManager getImageCacheManager() {
        return imageCacheManager;
    }

    public OddsMakerManager getOddsMakerManager() {
        return oddsMakerManager;
    }
}
