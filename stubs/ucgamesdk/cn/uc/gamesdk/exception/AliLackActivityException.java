/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
}
