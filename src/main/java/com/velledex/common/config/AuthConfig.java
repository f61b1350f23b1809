package com.velledex.common.config;

/**
 * A named login, recognised by the URL of its login form.
 */
public class AuthConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  public static class FormAuthConfig implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /** A regular expression that the whole login URL matches. */
    private String loginUrlPattern;

    public boolean isLoginUrl(String url)
    {
      return url != null && url.matches(loginUrlPattern);
    }
  }

  private String name;
  private FormAuthConfig formAuth = new FormAuthConfig();

  public String getName()
  {
    return name;
  }

  public FormAuthConfig getFormAuth()
  {
    return formAuth;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (name == null || name.isEmpty() || formAuth.loginUrlPattern == null)
    {
      throw new IllegalArgumentException("Auth config needs a name and a formAuth.loginUrlPattern");
    }
  }
}
