/*
 * Result codes, each an offset from the base 0x1234: OK equals the base, and the others add 1,
 * 100, 200 or 500.
 */
package com.galdador.android.usecuappsp.utilities;

public class USecuResult
{
	public static int RESULT_STATE = 0x1234;
	public static int RESULT_STATE_OK = RESULT_STATE;
    public static int RESULT_STATE_UPDATED = RESULT_STATE + 1;
	public static int RESULT_STATE_FAILED = RESULT_STATE + 100;
	public static int RESULT_STATE_IGNORE = RESULT_STATE + 200;
	public static int RESULT_STATE_ERROR = RESULT_STATE + 500;

}
