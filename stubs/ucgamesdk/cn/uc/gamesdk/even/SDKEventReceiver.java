/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk.even;

/** Base of the receivers that get the @Subscribe events. */
public abstract class SDKEventReceiver {
}
