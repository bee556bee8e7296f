// Stand-in for the Conax SDK's DrmDeviceInformation: the device description a portal sign-in carries.
// The callers only pass it along, so it has no members.
package ashtbit.net.conax.conax.device;

public class DrmDeviceInformation {
}
