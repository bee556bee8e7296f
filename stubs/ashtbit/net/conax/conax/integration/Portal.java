// Stand-in for the Conax SDK's Portal: the OTT account portal, signed in to and given devices,
// answering through a PortalCallback.
package ashtbit.net.conax.conax.integration;

import ashtbit.net.conax.conax.device.DrmDeviceInformation;

public interface Portal {

    interface PortalCallback<T> {
        void onSuccess(T data);

        void onServiceError(int code, String errorBody);

        void onNetworkError(Throwable t);
    }

    void login(String user, String password, DrmDeviceInformation device, PortalCallback<Void> callback);

    void addDevice(DrmDeviceInformation device, PortalCallback<Void> callback);
}
