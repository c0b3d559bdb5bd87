package com.ws.dmtf.cr;

/**
 * The release a change request goes into. The release notes write it by name as TARGET.
 */
public enum ReleaseType {
	EXPERIMENTAL,
	FINAL
}
