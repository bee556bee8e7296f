// Stand-in for the Conax SDK's ConnectPortal: the shared Portal. It is a DRM sign-in service and no
// Conax portal is reachable here, so every call answers onNetworkError, never a success.
package ashtbit.net.conax.conax.integration.connect;

import ashtbit.net.conax.conax.device.DrmDeviceInformation;
import ashtbit.net.conax.conax.integration.Portal;

import java.io.IOException;

public final class ConnectPortal implements Portal {

    private static final ConnectPortal INSTANCE = new ConnectPortal();

    private ConnectPortal() {
    }

    public static ConnectPortal getInstance() {
        return INSTANCE;
    }

    @Override
    public void login(String user, String password, DrmDeviceInformation device, PortalCallback<Void> callback) {
        callback.onNetworkError(new IOException("No Conax portal is reachable"));
    }

    @Override
    public void addDevice(DrmDeviceInformation device, PortalCallback<Void> callback) {
        callback.onNetworkError(new IOException("No Conax portal is reachable"));
    }
}
