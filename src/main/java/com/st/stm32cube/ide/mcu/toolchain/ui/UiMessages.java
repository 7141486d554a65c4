/*
 * Holds the localized texts of the toolchain preference page, its network error messages and the
 * project settings resolution dialog. The static block has NLS fill each public static String
 * field from the resource bundle whose base name is this class's canonical name, matching each
 * field to the bundle key of the same name. The fields are set once, when the class is first
 * loaded, and are read directly by the UI code.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("javadoc")
public class UiMessages extends NLS {
	/**
	 * Private so no instance is ever made; the texts are reached only through the static fields.
	 */
	private UiMessages() {
	}

	/*
	 * Preference Page : initialization
	 */

	public static String PreferencePage_Toolchain_PageDescription_Title;

	/**
	 * A field is matched to its bundle key by its exact name, so renaming a field here needs the
	 * same rename in the bundle, or the field loses its text.
	 */
	public static String PreferencePage_Toolchain_PageDescription_Label;

	public static String PreferencePage_Toolchain_PageHyperLink_Label;

	public static String PreferencePage_Toolchain_Default_Group_Label;

	public static String PreferencePage_Toolchain_WorkspaceCfg;

	public static String PreferencePage_Toolchain_Type;

	public static String PreferencePage_Toolchain_Version;

	public static String PreferencePage_Toolchain_Desc_Text;

	public static String PreferencePage_Toolchain_Short_Desc_Text;

	public static String PreferencePage_Toolchain_Default_Column;

	public static String PreferencePage_Toolchain_Name_Column;

	public static String PreferencePage_Toolchain_Version_Column;

	public static String PreferencePage_Toolchain_State_Column;

	public static String PreferencePage_Toolchain_State_Available;

	public static String PreferencePage_Toolchain_State_Installed;

	public static String PreferencePage_Toolchain_SetDefault_Button;

	public static String PreferencePage_Toolchain_Install_Button;

	public static String PreferencePage_Toolchain_Reload_Button;

	public static String PreferencePage_Toolchain_Reload_Tooltip;

	public static String PreferencePage_Toolchain_Install_Tooltip;

	public static String PreferencePage_Toolchain_Uninstall_Button;

	public static String PreferencePage_Toolchain_Note_Label;

	public static String PreferencePage_Toolchain_Note_Default;

	public static String PreferencePage_Toolchain_Fetching_Repo;

	public static String PreferencePage_Toolchain_List_Group_Label;

	public static String PreferencePage_Open_Toolchain_Manager;

	/*
	 * Preference Page : errors
	 */

	public static String PreferencePage_Toolchain_Network_Error;

	public static String PreferencePage_Toolchain_Network_Error_Title;

	/*
	 * Project Settings Resolution Dialog
	 */

	public static String SettingsResolutionDialog_Title;

	public static String SettingsResolutionDialog_Col_Name;

	public static String SettingsResolutionDialog_Col_Toolchain;

	public static String SettingsResolutionDialog_Col_Reason;

	/**
	 * All fields, including the dialog error message, are filled by the static block below.
	 */
	public static String SettingsResolutionDialog_Error_Msg;

	static {
		// initialize resource bundle
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}
}
