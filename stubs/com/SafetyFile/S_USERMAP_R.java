// Stand-in for the DRM SDK's com.SafetyFile.S_USERMAP_R (native SDK, not served): one user's rights
// that FRCDocument writes into the device-bound auth part and com.stspdf.PDFDocument checks on open.
package com.SafetyFile;

public class S_USERMAP_R {
	String userName = "";
	boolean print;
	boolean dispense;
	boolean extract;
	/** end of the reading right, seconds since 1970 (0 = no end) */
	long time;
	/** reads allowed (0 = no limit) */
	int readCounts;

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	public void setIsPrint(boolean print) {
		this.print = print;
	}

	public void setIsDispense(boolean dispense) {
		this.dispense = dispense;
	}

	public void setIsExtract(boolean extract) {
		this.extract = extract;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setReadCounts(int readCounts) {
		this.readCounts = readCounts;
	}
}
