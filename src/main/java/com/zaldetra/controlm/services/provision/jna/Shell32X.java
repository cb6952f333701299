/*
 * JNA binding of ShellExecuteEx from shell32, with the Unicode options, so strings are passed as
 * wide characters. The structure mirrors the native SHELLEXECUTEINFO, which the caller fills
 * before the call.
 */
package com.zaldetra.controlm.services.provision.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.win32.W32APIOptions;

/**
 * The shell32 ShellExecuteEx binding (wide strings) that Elevate uses to run a command elevated.
 */
public interface Shell32X extends Shell32 {

	/**
	 * UNICODE_OPTIONS maps ShellExecuteEx to the wide-character export and WString fields to
	 * UTF-16.
	 */
	Shell32X INSTANCE = Native.load("shell32", Shell32X.class, W32APIOptions.UNICODE_OPTIONS);

	/**
	 * Returns false on failure; the process handle is put in hProcess only when fMask asks the
	 * shell to keep it.
	 */
	boolean ShellExecuteEx(SHELLEXECUTEINFO lpExecInfo);

	/**
	 * The order must match the native layout field for field; a reordered or missing name breaks
	 * the marshalling.
	 */
	@Structure.FieldOrder({"cbSize", "fMask", "hwnd", "lpVerb", "lpFile", "lpParameters", "lpDirectory", "nShow",
			"hInstApp", "lpIDList", "lpClass", "hKeyClass", "dwHotKey", "hMonitor", "hProcess"})
	class SHELLEXECUTEINFO extends Structure {
		// The native call checks cbSize, so it is set from the structure's computed size when the
		// structure is created.
		public int cbSize = size();
		public int fMask;
		public HWND hwnd;
		public WString lpVerb;
		public WString lpFile;
		public WString lpParameters;
		public WString lpDirectory;
		public int nShow;
		public HINSTANCE hInstApp;
		public Pointer lpIDList;
		public WString lpClass;
		public HKEY hKeyClass;
		public int dwHotKey;
		public HANDLE hMonitor;
		public HANDLE hProcess;
	}
}
