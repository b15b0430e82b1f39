/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk.open;

public class GameParamInfo {
	private int gameId;
	private int serverId;
	private boolean enableUserChange;
	private boolean enablePayHistory;
	private UCOrientation orientation;

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setEnableUserChange(boolean enableUserChange) {
		this.enableUserChange = enableUserChange;
	}

	public void setEnablePayHistory(boolean enablePayHistory) {
		this.enablePayHistory = enablePayHistory;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}
}
