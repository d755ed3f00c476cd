/*
 * Keeps a server user's settings as named model properties, each read back with an empty-string
 * default. The role is stored as its text value and turned back into a CorbitUserRole when read.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * A user of the server: login, password, name, description, email and role.
 */
public class CorbitUserModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_EMAIL = "email";
	public static final String P_LOGIN = "login";
	public static final String P_PASSWORD = "pw-password";
	public static final String P_ROLE = "role";
	
	public String getEmail()
	{
		return getModelProperty(P_EMAIL, "");
	}
	
	public String getLogin()
	{
		return getModelProperty(P_LOGIN, "");
	}
	
	public String getPassword()
	{
		return getModelProperty(P_PASSWORD, "", true);
	}
	
	/**
	 * Users without a stored role only read.
	 */
	public CorbitUserRole getRole()
	{
		// CorbitUserRole.parse returns null for an empty or unknown stored text, so a user whose
		// role was never set reads as READ here instead of null.
		CorbitUserRole role = CorbitUserRole.parse(getModelProperty(P_ROLE, ""));
		return role == null ? CorbitUserRole.READ : role;
	}
	
	public void setEmail(String strEmail)
	{
		setModelProperty(P_EMAIL, strEmail, false);
	}
	
	public void setLogin(String strLogin)
	{
		setModelProperty(P_LOGIN, strLogin, false);
	}
	
	public void setPassword(String strPassword)
	{
		setModelProperty(P_PASSWORD, strPassword, false);
	}
	
	public void setRole(CorbitUserRole role)
	{
		// A null role stores null, and getRole then reports that user as READ.
		setModelProperty(P_ROLE, role == null ? null : role.getValue(), false);
	}
}
