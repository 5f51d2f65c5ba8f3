/*
 * Backend environments, each enum constant overriding getApiUrl to return its own base URL;
 * Constants.ENV picks one.
 */
package com.ixrovo.android;

public interface Environment
{
	/**
	 * Shared date-time pattern string for server values.
	 */
	String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.sss";

	String getApiUrl();

	enum Environments implements Environment
	{
		INT
				{
					@Override public String getApiUrl()
					{
						return "http://licensemanager.int.contractor.example/";
					}
				},
		TSI_TEST
				{
					@Override public String getApiUrl()
					{
						return "https://devlicensemanager.vendor.example/";
					}
				},
		TSI_PROD
				{
					@Override public String getApiUrl()
					{
						return "https://my.vendor.example/";
					}
				}
	}
}
