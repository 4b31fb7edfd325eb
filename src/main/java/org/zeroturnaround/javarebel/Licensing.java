package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * Provides methods to activate and check registration of JRebel.
 * 
 */
public interface Licensing {

  /** Valid API return code */
  int API_CODE_OK = 0;
  /** General API return code */
  int API_CODE_GENERAL_EXCEPTION = 1;
  /** Licensing API return code */
  int API_CODE_LICENSING_EXCEPTION = 2;

  /**
   * Indicates whether this JVM runs at Enterprise/Server mode
   * @return true if enterprise
   */
  boolean isEnterprise();

  /**
   * Retrieves the license information
   * @return the license information for the current licensing mode
   */
  SDKLicenseInfo getLicenseInfo();

  /**
   * Retrieves the current license
   * 
   * @return details of the current license
   * @throws ActivationException if activation fails. Contains an error code and
   *                             error message
   */
  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  /**
   * Validates and then attempts to activate a license from the given key string.
   * 
   * @param keyString  the key string to activate
   * @return           details of the new license
   * @throws ActivationException   if activation fails. Contains an error code and
   *                               error message
   * @throws ExpiredLicenseException if the key is for an expired license
   */
  SDKLicenseInfo activateFromKey(String keyString) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates and then attempts to activate a floating license from a seat id and
   * server connect string.
   * 
   * @param seatId         seat id
   * @param serverString   server connect string
   * 
   * @return               details of the new license
   * @throws ActivationException   if activation fails. Contains an error code and
   *                               error message
   * @throws ExpiredLicenseException if seatId is for an expired license
   */
  SDKLicenseInfo activateFromKey(String seatId, String serverString) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates and then attempts to activate a new license from a license file.
   * 
   * @param file   license file to activate
   * 
   * @return       details of the new license
   * @throws ActivationException   if activation fails. Contains an error code and
   *                               error message
   * @throws ExpiredLicenseException if license file is for an expired license
   */
  SDKLicenseInfo activateFromFile(File file) throws ActivationException, ExpiredLicenseException;

  /**
   * Attempts to validate a license from the given key string. The given key
   * is not actually activated in the system.
   * 
   * @param keyString
   *            the key string to validate
   * @return returns license info for the given key
   * @throws ActivationException   if activation fails. Contains an error code and
   *                               error message
   * @throws ExpiredLicenseException if the key is for an expired license
   */
  SDKLicenseInfo validateFromKey(String keyString) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates a new license from a license file.
   * 
   * @param file license file to validate
   * @return returns license info for the given file
   * @throws ActivationException   if activation fails. Contains an error code and
   *                               error message
   * @throws ExpiredLicenseException if the file has an expired license
   */
  SDKLicenseInfo validateFromFile(File file) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates the license information which is received from the JRebel
   * License Server.
   * 
   * @throws ActivationException
   *             if activation fails. Contains an error code and error message.
   *             Also includes a cause exception if relevant.
   */
  void goOnline() throws ActivationException;

  /**
   * Switches to an offline license lease.
   * 
   * @param leaseDurationSeconds how long the extended license would be valid in seconds
   * @throws ActivationException
   *             if activation fails. Contains an error code and error message.
   *             Also includes a cause exception if relevant.
   */
  void goOffline(int leaseDurationSeconds) throws ActivationException;

  /**
   * Requests a new offline seat from myJRebel
   *
   * @return SDKLicenseInfo containing token for offline seat
   * @throws ActivationException
   *             if activation fails. Contains an error code and error message.
   *             Also includes a cause exception if relevant.
   */
  SDKLicenseInfo reserveSeat() throws ActivationException;

  /**
   * Retrieves the status of the current pending licence.<P>
   * There are these possible status codes:
   * <li><code>ActivationException.REBEL_CLIENT_TIMED_OUT</code> - indicates that the email link hasn't been
   *   clicked in time and a new single-use URL will need to be sent.
   * <li><code>ActivationException.REBEL_CLIENT_PENDING</code> - indicates that the email hasn't yet been confirmed.
   * <li><code>ActivationException.REBEL_CLIENT_CONFIRMED</code> - indicates that the client's email has been confirmed
   *   but no activation has been requested.
   * <li><code>ActivationException.REBEL_CLIENT_ACTIVATED</code> - indicates that the client has already
   *   successfully activated JRebel. No pending data remains on the server.
   * <p>
   * Three further status codes are to deal with instances where:
   * <li><code>ActivationException.REBEL_CLIENT_NEW - An</code> entry doesn't currently exist for the GUID
   * <li><code>ActivationException.CONFIRMATION_EMAIL_FAILED</code> - the confirmation email failed to send altogether,
   *   and the customer should be instructed to contact sales.
   * <li><code>ActivationException.LICENSE_EXPIRED</code> - returned if the key which the pending license matches is now
   *   expired.
   * @throws ActivationException
   */
  void getPendingStatus() throws ActivationException;

  /**
   * Marks this machine as one on which JRebel has triggered an Eval Mode. Such systems are subsequently
   * blocked from further trial activations.
   * @throws ActivationException
   */
  void wasEvalHere() throws ActivationException;

  /**
   * Retrieves the end-date of the currently activated Eval Licence, regardless of its
   * current validity.
   * @throws ActivationException if no eval license is activated.
   */
  void getTrialEnd() throws ActivationException;

  /**
   * Represents information about the current license.
   * There are also <code>Properties</code> methods <code>setExtra(String,String)</code>
   * and <code>String getExtra(String)</code> to set and read user-defined data.
   */
  interface SDKLicenseInfo extends Serializable {

    /** License source - none */
    int LICENSE_SOURCE_NONE = 0;
    /** License source - myJRebel */
    int LICENSE_SOURCE_MYJREBEL = 1;
    /** License source - old license server */
    int LICENSE_SOURCE_LSERVER1 = 2;
    /** License source - new license server */
    int LICENSE_SOURCE_LSERVER2 = 3;
    /** License source - license file */
    int LICENSE_SOURCE_FILE = 4;
    /** License source - evaluation *
     *  @deprecated
     * */
    @Deprecated
    int LICENSE_SOURCE_EVAL = 5;

    /** License type - unlicensed*/
    int LICENSE_TYPE_UNLICENSED = 128;
    /** License type - evaluation*/
    int LICENSE_TYPE_EVALUATION = 129;
    /** License type - personal */
    int LICENSE_TYPE_PERSONAL = 130;
    /** License type - base*/
    int LICENSE_TYPE_BASE = 131;
    /** License type - enterprise*/
    int LICENSE_TYPE_ENTERPRISE = 132;
    /** License type - floating*/
    int LICENSE_TYPE_FLOATING = 133;
    /** License type - dedicated*/
    int LICENSE_TYPE_DEDICATED = 134;
    /** License type - full*/
    int LICENSE_TYPE_FULL = 135;

    /** License server seat type - unspecified*/
    int LS_TOKEN_TYPE_UNSPECIFIED = -1;
    /** License server seat type - floating*/
    int LS_TOKEN_TYPE_FLOATING = 0;
    /** License server seat type - managed*/
    int LS_TOKEN_TYPE_MANAGED = 1;

    /** names of the different license sources */
    String[] LICENSES = {
        "None",             // 0
        "myJRebel",         // 1
        "License server 1", // 2
        "License server",   // 3
        "License file",      // 4
        "Evaluation"
    };

    /**
     * Retrieves the license source
     * @return LICENSE_SOURCE_NONE, LICENSE_SOURCE_MYJREBEL, LICENSE_SOURCE_LSERVER1, LICENSE_SOURCE_LSERVER2, LICENSE_SOURCE_FILE
     */
    int getLicenseSource();

    /**
     * Retrieves the type of license
     * @return LICENSE_TYPE_UNLICENSED, LICENSE_TYPE_EVALUATION, LICENSE_TYPE_PERSONAL, LICENSE_TYPE_BASE, LICENSE_TYPE_ENTERPRISE,
     * LICENSE_TYPE_FLOATING, LICENSE_TYPE_DEDICATED, LICENSE_TYPE_FULL
     */
    int getLicenseType();

    /**
     * Indicates if license is valid, always true unless system is unlicensed.
     * @return true if a valid license
     */
    boolean isValid();

    /**
     * Get license validity start date
     * @return license start date
     */
    Calendar getValidFrom();

    /**
     * Retrieves the expiration date for the license
     * @return the date of the expiration date
     */
    Calendar getValidUntil();

    /**
     * Retrieves licensee name
     * @return the licensee name
     */
    String getLicenseeName();

    /**
     * Retrieves the licensee organization
     * @return the licensee organization
     */
    String getLicenseeOrganization();

    /**
     * Retrieves the additional info field
     * @return the additional info field
     */
    String getAdditionalInfo();

    /**
     * Retrieves the email of the licensee
     * @return the email of the licensee
     */
    String getEMail();

    /**
     * Indicates whether the license is an offline lease.
     * @return true if license is an offline lease
     */
    boolean isOfflineLease();

    /**
     * Retrieves the Uri of the license server. Contains the server's address and port, for example:
     * <i>http://127.0.0.1:8888</i>
     * @return the Uri of the lacense server
     */
    URI getLicenseLocation();

    /**
     * Retrieves the license file. If not a license file, <code>null</code> is returned.
     * @return the license file
     */
    File getLicenseFile();

    /**
     * Retrieves the message of the current error if plugin is not in a valid state.
     * @return an error message, or <code>null</code> if no error
     */
    String getErrorMessage();

    /**
     * Retrieves the current uid
     * @return the current uid
     */
    String getUid();

    /**
     * Retrieves the current GUID
     * @return the current GUID
     */
    String getGuid();

    /**
     * Retrieves the current order ID
     * @return the current order ID
     */
    String getOrderId();

    /**
    * When licensing using myJRebel, the issued seat type is stored here (offline managed or offline floating).
    * Only valid FOR OFFLINE SEATS
    * @return LS_TOKEN_TYPE_FLOATING, LS_TOKEN_TYPE_MANAGED
    */
    int getLsTokenType();

    /**
     * Retrieves a value for the provided key.
     * @param key
     * @return null if the value doesn't exist.
     */
    String getExtra(String key);

    /**
     * Set a user-defined field e.g. setExtra("someTag","someValue");
     * @param key
     * @param value
     */
    void setExtra(String key, String value);
  }

  /**
   * Licensing exceptions
   */
  class ActivationException extends Exception {

    /**
     * This UID must stay fixed or previously serialized instances, including their SDKLicenseInfo,
     * no longer deserialize.
     */
    private static final long serialVersionUID = 555L;

    /** Exception code - failed to write to temp file */
    public static final int TEMP_FILE_WRITE = 1;
    /** Exception code - failed to write to license file */
    public static final int LICENSE_FILE_WRITE = 2;
    /** Exception code - invalid license */
    public static final int INVALID_LICENSE = 3;
    /** Exception code - failed to write to properties */
    public static final int PROPERTIES_FILE_WRITE = 4;
    /** Exception code - failed to connect to license server */
    public static final int LS_CONNECT_FAILURE = 5;
    /** Exception code - license server not configured */
    public static final int LS_NOT_CONFIGURED = 6;
    /** Exception code - invalid activation key */
    public static final int INVALID_KEY_STRING = 7;
    /** Exception code - failed to connect to myJRebel license server */
    public static final int MYJREBEL_CONNECTION_ERROR = 8;
    /** Exception code - license expired */
    public static final int LICENSE_EXPIRED = 9;
    /** Exception code - myJRebel license activated too many times */
    public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
    /** Exception code - a license file was specified but one doesn't exist at the location */
    public static final int FILE_DOES_NOT_EXIST = 11;
    /** Exception code - rebel client has pending license */
    public static final int REBEL_CLIENT_PENDING = 12;
    /** Exception code - must call goOnline */
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    /** Exception code - too much time passed to activate a pending license */
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    /** Exception code - failed to email confirmation email */
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    /** Exception code - JRebel has already been activated against the GUID */
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    /** Exception code - no entry exists for the GUID */
    public static final int REBEL_CLIENT_NEW = 17;
    /** Exception code - trial license expired */
    public static final int TRIAL_LICENSE_EXPIRED = 18;
    /** Exception code - trial record exists */
    public static final int TRIAL_RECORD_FOUND = 19;
    /** Exception code - goOnline failed attempt contacting license server */
    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;

    /** exception code */
    protected int faultCode;
    /** license information */
    protected SDKLicenseInfo licenseInfo;
    /** a message description for the exception */
    protected String faultString;

    /**
     * Creates an ActivationException from invalid license info
     * @param licenseInfo information on why the license is invalid
     */
    public ActivationException(SDKLicenseInfo licenseInfo) {
      // licenseInfo must not be null because it is dereferenced here. When its error message is
      // null, faultString falls back to the translation of INVALID_LICENSE, "Invalid license". No
      // cause is set.
      this(INVALID_LICENSE, null, licenseInfo.getErrorMessage(), licenseInfo);
    }

    /**
     * Creates an ActivationException from a fault Code and cause
     * @param code     the fault code of the exception
     * @param e        the cause of the exception
     */
    public ActivationException(int code, Exception e) {
      // With no message, getMessage() returns null, while getFaultString() still gives the
      // translated text for code. getLicenseInfo() returns null.
      this(code, e, null, null);
    }

    /**
     * Creates an ActivationException from a fault code, cause and error message
     * @param code   the fault code of the exception
     * @param e      the cause of the exception
     * @param msg    the error message for the exception
     */
    public ActivationException(int code, Exception e, String msg) {
      // A non-null msg becomes both getMessage() and faultString, and the code's own translation
      // is not used.
      this(code, e, msg, null);
    }

    /**
     * Creates an ActivationException from fault code, cause, error message and SDKLicenseInfo
     * @param code        the fault code of the exception
     * @param e           the cause of the exception
     * @param msg         the error message for the exception
     * @param licenseInfo license information from the fault
     */
    public ActivationException(int code, Exception e, String msg, SDKLicenseInfo licenseInfo) {
      // getMessage() is exactly msg and may be null. faultString, set below, is never null because
      // every branch of translateFaultCode returns text.
      super(msg, e);
      faultCode = code;
      this.licenseInfo = licenseInfo;
      // An explicit message always takes precedence over the text derived from code.
      faultString = (msg != null) ? msg : translateFaultCode(code, licenseInfo);
    }

    /**
     * Retrieves the fault code
     * @return fault code
     */
    public int getFaultCode() {
      return faultCode;
    }

    /**
     * Retrieves the license information
     * @return a representation of the license information
     */
    public SDKLicenseInfo getLicenseInfo() {
      // This is null for exceptions built from a code and cause only.
      return licenseInfo;
    }

    /**
     * Retrieves the fault description
     * @return the fault description
     */
    public String getFaultString() {
      // This is never null. Prefer it over getMessage(), which is null whenever no message was
      // passed.
      return faultString;
    }

    /**
     * Indicates if the exception is due to a pending managed license. This method returns true for any ActivationException with the following fault codes:
     * <li><code>ActivationException.REBEL_CLIENT_TIMED_OUT</code> - indicates that the email link hasn't been
     * clicked in time and a new single-use URL will need to be sent.
     * <li><code>ActivationException.REBEL_CLIENT_PENDING</code> - indicates that the email hasn't yet been confirmed.
     * <li><code>ActivationException.REBEL_CLIENT_CONFIRMED</code> - indicates that the client's email has been confirmed
     * but no activation has been requested.
     * <li><code>ActivationException.REBEL_CLIENT_ACTIVATED</code> - indicates that the client has already
     * successfully activated JRebel. No pending data remains on the server.
     * <p>
     * @param   e exception thrown from methods calling getPendingStatus()
     * @return  true if exception relates to any one of the above exception types
     */
    public static boolean isManagedLicensePendingException(ActivationException e)
    {
         // A null argument gives false, so callers can pass a caught exception without checking it
         // first.
         if(e==null)
             return false;

         // Only these four codes count. CONFIRMATION_EMAIL_FAILED, REBEL_CLIENT_NEW and
         // LICENSE_EXPIRED, which getPendingStatus can also report, return false.
         switch(e.getFaultCode()) {
             case REBEL_CLIENT_PENDING :
             case REBEL_CLIENT_CONFIRMED :
             case REBEL_CLIENT_ACTIVATED :
             case REBEL_CLIENT_TIMED_OUT : return true;
             default : return false;
         }
    }

     /**
     * Translates the fault code into the fault description
     * @param code the fault code
     * @return     fault description
     */
    private static String translateFaultCode(int code, SDKLicenseInfo licenseInfo) {
      // Codes without a case here, REBEL_CLIENT_NEW and any unknown value, fall through to
      // default.
      switch (code) {
        case TEMP_FILE_WRITE:
          return "Error saving temproary file";
        case LICENSE_FILE_WRITE:
          return "Error saving license file";
        case INVALID_LICENSE:
          return "Invalid license";
        case PROPERTIES_FILE_WRITE:
          return "Error saving properties file";
        case LS_CONNECT_FAILURE:
          return "Error connecting to license server";
        case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
          // This text carries an HTML link and reads correctly only where HTML is rendered.
          return "Failed to contact License Server. "
          + "Offline seat not removed. Refer to License Server manual for <a "
          + "href=\"http://manuals.vendor.example/"
          + "license-server/jrebel-configuration.html"
          + "#delete-offline\">forced offline seat deletion</a>.";
        case LS_NOT_CONFIGURED:
          return "License server not configured?";
        case INVALID_KEY_STRING:
          return "Invalid license code";
        case MYJREBEL_CONNECTION_ERROR:
          return "Unable to connect to myJRebel";
        case LICENSE_EXPIRED:
          return "The license has expired";
        case MYJREBEL_LIMIT_EXCEEDED:
          return "The myJRebel license has been activated too many times, please contact support";
        case FILE_DOES_NOT_EXIST:
          return "The provided License file does not exist or is unreadable";
        case REBEL_CLIENT_PENDING:
          return "Validation link sent to email provided. Click it to activate.";
        case REBEL_CLIENT_CONFIRMED:
          return "License activated successfully.";
        case REBEL_CLIENT_ACTIVATED:
          return "Email confirmed. You can now activate JRebel.";
        case REBEL_CLIENT_TIMED_OUT:
          return "Activation expired. Please re-activate JRebel.";
        case CONFIRMATION_EMAIL_FAILED:
          return "Sending validation email failed. Contact license server administrator.";
        case TRIAL_LICENSE_EXPIRED:
          return "The trial license has expired";
        case TRIAL_RECORD_FOUND:
          return "Found trial license footstep";
        default:
          // Checked only for codes that have no case above, e.g. TRIAL_LICENSE_EXPIRED never
          // reaches this branch. For an eval-source license, getValidUntil() must not return null
          // here.
          if (licenseInfo != null
              && licenseInfo.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_EVAL
              && licenseInfo.getValidUntil().before(Calendar.getInstance())) {
            // The period in this text is fixed and is not taken from the license dates. The
            // embedded newline splits the message into two lines.
            return "You have already used up your 14-day JRebel trial period. \n"
                + "To extend the period, please contact sales@vendor.example";
          }
          // For example, code 17 gives "An internal license error(17) occurred".
          return "An internal license error(" + code + ") occurred";
      }
    }

  }

  /**
   * An exception thrown when license has expired.
   */
  class  ExpiredLicenseException extends ActivationException {

    /**
     * Each serializable class keeps its own fixed UID; this one must not change either.
     */
    private static final long serialVersionUID = 555L;

    /**
     * Creates an ExpiredLicenseException from license information
     * @param licenseInfo for the expired license
     */
    public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
      // licenseInfo must not be null. The parent constructor fixes faultString from the license's
      // error message or, failing that, from INVALID_LICENSE.
      super(licenseInfo);
      // Only the code changes here; faultString is not recomputed, so without an error message it
      // stays "Invalid license" while the code is LICENSE_EXPIRED.
      this.faultCode = LICENSE_EXPIRED;
    }

  }
}
