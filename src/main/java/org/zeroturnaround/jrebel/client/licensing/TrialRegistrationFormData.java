/*
 * Holds the fields of a trial registration form and renders them, through toString, as a URL query
 * string starting with "?" that also carries the OS name and a fixed referer and output format;
 * preFilled supplies only the OS user's names.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.common.util.EnvironmentUtil;

public class TrialRegistrationFormData {
  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  private final String installationGuid;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * Null stays null, which StringBuilder then writes as the text "null"; other values are
   * form-encoded, so "a b" becomes "a+b". Java always supports UTF-8, so the fallback is not
   * expected to run.
   */
  private static String tourl(String value) {
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      return value;
    }
  }

  @Override
  public String toString() {
    // Empty fields still produce their key, so a preFilled form yields "&email=null" and
    // "&phone=null".
    StringBuilder result = new StringBuilder();
    result.append("?referer_url=IDE");
    result.append("&email=").append(tourl(email));
    result.append("&first_name=").append(tourl(firstName));
    result.append("&last_name=").append(tourl(lastName));
    result.append("&phone=").append(tourl(phone));
    result.append("&organization=").append(tourl(company));
    result.append("&output_format=json");
    result.append("&client_os=").append(tourl(EnvironmentUtil.getOsName()));
    result.append("&guid=").append(tourl(installationGuid));
    return result.toString();
  }
  
  public String getEmail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  /**
   * The form as far as it can be filled in beforehand: the OS user's first and last name.
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser user = OsUser.getCached();
    // Email, phone, company and installation GUID stay null until the user supplies them.
    return new TrialRegistrationFormData(user.getFirstName(), user.getLastName(), null, null, null, null);
  }
}
