/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk.param;

import java.util.TreeMap;

/** Named parameters of an SDK call, sorted by name. */
public class SDKParams extends TreeMap<String, Object> {
}
