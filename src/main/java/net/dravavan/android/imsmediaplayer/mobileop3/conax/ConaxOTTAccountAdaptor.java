/*
 * Logs in to a Conax portal and, once login succeeds, registers the device described by a
 * DrmDeviceInformation with the OTT account. doLoginAddDeviceToConax starts the chain, and its
 * login success callback calls addCurrentDeviceToAccount, so the add step only runs after a
 * successful login. Service errors, network errors and exceptions thrown while starting either
 * call report false to the optional listener. Only a successful add reports true. Instances come
 * from the Builder, which uses ConnectPortal.getInstance() when no portal was set.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.conax;

import android.support.annotation.NonNull;

import ashtbit.net.conax.conax.device.DrmDeviceInformation;
import ashtbit.net.conax.conax.integration.Portal;
import ashtbit.net.conax.conax.integration.connect.ConnectPortal;

import java.util.Locale;

import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Adapter for adding Devices to the OTT account at Conax Portal. Will login to the Portal and add the device.
 */
public class ConaxOTTAccountAdaptor {

    /**
     * Receives the outcome of the whole login-then-add sequence, not of login alone.
     */
    public interface ConaxOTTListener {
        void onAddedDeviceToConax(boolean successful);
    }

    /**
     * Shared by both steps: login and addDevice receive the same device information and go through
     * the same portal.
     */
    private Portal portal;
    private DrmDeviceInformation drmDeviceInformation;

    /**
     * Private, so instances are only created through Builder. The device information may be null
     * if setDrmDeviceInfo was never called.
     */
    private ConaxOTTAccountAdaptor(Portal portal, DrmDeviceInformation drmDeviceInformation) {
        this.portal = portal;
        this.drmDeviceInformation = drmDeviceInformation;
    }

    /**
     * Returns immediately and reports its result later through the portal callbacks. The listener
     * may be null, because every report is guarded by a null check.
     */
    public void doLoginAddDeviceToConax(final ConaxOTTListener conaxOTTListener) {
        try {
            portal.login(
                  "portal_user",
                  "PORTAL_PASSWORD",
                  drmDeviceInformation,
                  new Portal.PortalCallback<Void>() {
                      @Override
                      public void onSuccess(Void data) {
                          L.i("Login to Portal was successful");
                          // Passes the same listener on, so the caller gets a single outcome
                          // covering both steps rather than a separate one for login.
                          addCurrentDeviceToAccount(conaxOTTListener);
                      }

                      @Override
                      public void onServiceError(int code, String errorBody) {
                          String errorMessage = String.format(Locale.US,
                                "Portal login failure (http %d) - %s", code, errorBody);
                          L.e(errorMessage);
                          if (conaxOTTListener != null) {
                              conaxOTTListener.onAddedDeviceToConax(false);
                          }
                      }

                      @Override
                      public void onNetworkError(@NonNull Throwable t) {
                          if (conaxOTTListener != null) {
                              conaxOTTListener.onAddedDeviceToConax(false);
                          }
                          L.e("Network error during portal login", t);
                      }
                  }
            );
        } catch (Exception e) {
            if (conaxOTTListener != null) {
                conaxOTTListener.onAddedDeviceToConax(false);
            }
            L.e("Error during add device: " + e.getMessage());
        }
    }

    /**
     * Only called from the login success callback, so it runs against a portal that has already
     * accepted the login.
     */
    private void addCurrentDeviceToAccount(final ConaxOTTListener conaxOTTListener) {
        try {
            portal.addDevice(
                  drmDeviceInformation,
                  new Portal.PortalCallback<Void>() {
                      @Override
                      public void onSuccess(Void data) {
                          L.i("Device added successfully to OTT account");
                          if (conaxOTTListener != null) {
                              // This is the only path that reports true to the listener.
                              conaxOTTListener.onAddedDeviceToConax(true);
                          }
                      }

                      @Override
                      public void onServiceError(int code, String errorBody) {
                          if (conaxOTTListener != null) {
                              conaxOTTListener.onAddedDeviceToConax(false);
                          }
                          String errorMessage = String.format(Locale.US,
                                "Cannot add device to Portal (http %d) - %s", code, errorBody);
                          L.e(errorMessage);
                      }

                      @Override
                      public void onNetworkError(@NonNull Throwable t) {
                          if (conaxOTTListener != null) {
                              conaxOTTListener.onAddedDeviceToConax(false);
                          }
                          L.e("Network error during add device", t);
                      }
                  }
            );
        } catch (Exception e) {
            // As in the login step, this covers exceptions thrown while starting the request.
            if (conaxOTTListener != null) {
                conaxOTTListener.onAddedDeviceToConax(false);
            }
            L.e("Error during add device: " + e.getMessage());
        }
    }

    /**
     * Builder for the ConaxOTTAccountAdaptor.
     */
    public static class Builder {
        private Portal portal;
        private DrmDeviceInformation drmDeviceInformation;

        /**
         * Rejects null at once with a NullPointerException rather than letting build fail later.
         */
        public Builder setDrmDeviceInfo(DrmDeviceInformation drmDeviceInformation) {
            if (drmDeviceInformation == null) {
                throw new NullPointerException("drmDeviceInformation may not be blank.");
            }
            this.drmDeviceInformation = drmDeviceInformation;
            return this;
        }
        public Builder setPortalAdaptor(Portal portal) {
            if (portal == null) {
                throw new NullPointerException("portal may not be blank.");
            }
            this.portal = portal;
            return this;
        }

        /**
         * Only the portal gets a default. The device information is passed on unchecked, so it can
         * be null if it was never set.
         */
        public ConaxOTTAccountAdaptor build() {
            if (portal == null) {
                portal = ConnectPortal.getInstance();
            }

            return new ConaxOTTAccountAdaptor(portal, drmDeviceInformation);
        }

    }

}
