/*
 * Holds the project settings that Gson reads from the "setting" key, together with capture options
 * that have fixed values. The three isValid checks build on each other: settings present, then
 * observability present and enabled, then its Android config present. So a true result at one
 * level means every earlier level is true too.
 */
package com.tordaza.networkmodels.tasklist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.networkmodels.config.ProjectConfig;

public class AppConfig {
	@SerializedName("setting")
    @Expose
	private ProjectConfig plugSettings;
	/**
	 * 1000 * 60 * 120 = 7,200,000. This is computed in int range, then widened to long.
	 */
	public static long TIMEOUT = 1000 * 60 * 120;


	public ProjectConfig getPlugSettings() {

    	return plugSettings;
    }

    public void setPlugSettings(ProjectConfig plugSettings) {
		this.plugSettings = plugSettings;
	}

	/**
	 * These four options return constants and do not read plugSettings.
	 */
	public String getCaptureType() {
		return "1";
    }

    public boolean isSendEventFile() {
		return true;
    }

	public boolean getConditionalCaptureStatus() {
		return false;
	}

	public int getVideoColor() {
		return 1;
	}

	public boolean isValidPlugSettingsPresent() {
		return plugSettings != null;
	}

	public boolean isValidObservabilityPresent() {
		// The && chain stops at the first false, so getObservability() is never called on a null
		// plugSettings.
		return isValidPlugSettingsPresent()
				&& plugSettings.getObservability() != null
				&& plugSettings.getObservability().isEnabled();
	}

	public boolean isValidAndroidSettingsPresent() {
		return isValidObservabilityPresent()
				&& plugSettings.getObservability().getAndroidConfig() != null;
	}
}
