/*
 * Holds the admin image URL; null until set.
 */
package com.belvirio.swing_module.system.resource;

/**
 * 빌드 정보
 */
public class BuildData {
	private String adminImageUrl;

	public String getAdminImageUrl() {
		return adminImageUrl;
	}

	public void setAdminImageUrl(String adminImageUrl) {
		this.adminImageUrl = adminImageUrl;
	}
}
