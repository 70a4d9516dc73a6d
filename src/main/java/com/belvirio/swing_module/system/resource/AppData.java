/*
 * App name and main URL pair; both stay null until set.
 */
package com.belvirio.swing_module.system.resource;

/**
 * 앱 이름과 메인 URL
 */
public class AppData {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
