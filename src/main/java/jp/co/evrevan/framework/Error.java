/*
 * Maps the framework's numeric error codes to message texts that MobaFrameworkException looks up
 * by code.
 */
package jp.co.evrevan.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * エラーコードとメッセージ
 */
public class Error {
	public static final Map<Integer, String> ERROR_MSG = new HashMap<Integer, String>();
	static {
		ERROR_MSG.put(1, "can't get base host from login host");
		ERROR_MSG.put(2, "login host not set");
		ERROR_MSG.put(3, "callback is null");
		ERROR_MSG.put(4, "base host not set");
		ERROR_MSG.put(5, "can't decrypt key");
		ERROR_MSG.put(102, "billing service remote error");
		// Entries 103 and 105 hold %d and %s placeholders, which stay literal unless the text is
		// formatted before use.
		ERROR_MSG.put(103, "billing service response error: %d");
		ERROR_MSG.put(104, "can't start purchase intent");
		ERROR_MSG.put(105, "invalid purchase result: %s");
	}
}
