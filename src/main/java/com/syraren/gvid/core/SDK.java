/*
 * Wraps the static IMS SDK calls behind one shared object and keeps per-user caches in static
 * fields: people, pending enrollment messages and message infos, each keyed by user id, plus
 * PStrings lists of skipped alerts and of hidden and skipped enrollments. Most reads consult a
 * cache first and call the server only when the network is up and nothing is cached or a refresh
 * is requested, then store the result. Registration state lives in Prefs under "registered" and
 * "was_registered" per user, and clearing a user's registration also drops that user's cached
 * pending enrollments. checkCreds has to succeed first, since isDeviceRegistered(IMSPerson)
 * answers false until both startIMS and acquireOAuthCredentials have succeeded. Most failures are
 * passed to Working.get().setWorking or logged rather than thrown.
 */
package com.syraren.gvid.core;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonObject;
import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.ui.ToastHelper;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.PStrings;
import com.syraren.gvid.util.Point;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.IMSMessage;
import com.syraren.ims.api.IMSMessageInfo;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.IMSServer;
import com.syraren.ims.api.IMSServerException;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.listeners.IMSResponseListener;
import com.syraren.ims.response.IMSResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.syraren.ims.api.dialog.IMSHelper.hasMsg;
import static com.syraren.ims.api.dialog.IMSHelper.isEmpty;
import static com.syraren.ims.api.dialog.IMSHelper.notEmpty;

/**
 * Wrapper around the IMS SDK
 *
 */
public class SDK
{
  public static final boolean LOG = false;
  public static final String TAG = "GoVerify";
  public static final int BIOTYPE_FACE_RANK_ONE = 42;
  public static final String ENROLLED = "ENROLLED";
  public static final String PENDING = "PENDING";
  public static final String UNKNOWN = "UNKNOWN";
  public static final String BIO_UNKNOWN = "BIO_UNKNOWN";
  public static final String BIO_ENROLLED = "BIO_ENROLLED";
  public static final String BIO_READY = "BIO_READY";
  /**
   * These three names are the keys the PStrings lists below are created with, and the same keys
   * are used again when a list is rebuilt after being dropped.
   */
  public static final String SKIPPED_ALERTS = "SKIPPED_ALERTS";
  public static final String HIDDEN_ENROLLMENTS = "HIDDEN_ENROLLMENTS";
  public static final String SKIPPED_ENROLLMENTS = "SKIPPED_ENROLLMENTS";
  public static final String MODALITY_FACE = "face";
  public static final String MODALITY_VOICE = "voice";
  public static final String MODALITY_PIN = "pin";
  public static final String MODALITY_PALM = "palm";
  public static final String MODALITY_PASS = "passphrase";
  public static final String CAPTURE_TYPE_PASSPHRASE = MODALITY_PASS;
  /**
   * When set, renderMessage passes it to end() as the timing start and then sets it back to null,
   * so one press times one render only.
   */
  public static Date alertPressedTime = null;

  protected static Date start = new Date();
  /**
   * Shared timing reference that ende(comp, msg) passes on; start() only sets it back to null, and
   * diff treats a null date as the current time.
   */
  protected static Date date = null;

  /**
   * Formats the time elapsed from date to now with the pattern "ss.SS", so minutes are dropped and
   * all milliseconds are printed with at least two digits. For example, 65,200 ms elapsed prints
   * as 05.200. A null date is replaced by a fresh Date, which gives a result at or near 00.00.
   */
  public static String diff( Date date )
  {
    Date edate = new Date();
    Date date1 = date == null ? new Date() : date;
    Date dateDiff = new Date( edate.getTime() - date1.getTime() );
    return new SimpleDateFormat( "ss.SS" ).format( dateDiff );
  }

  /**
   * Records no time at all; it only resets the shared date, and every timing call in this class
   * pairs it with an end or ende call.
   */
  public static void start()
  {
    date = null;
  }

  // timing logs are disabled
  public static void end( String comp )
  {
  }

  public static void end( String comp, String msg )
  {
  }

  public static void end( String comp, Date date )
  {
    end( comp, date, null );
  }

  public static void end( String comp, Date date, String msg )
  {
  }

  public static void ende( String comp, String msg )
  {
    ende( comp, date, msg );
  }

  public static void ende( String comp, Date date, String msg )
  {
  }

  public static void info( String msg )
  {
  }

  /**
   * People by user id, created lazily by setPerson; null means nothing is cached, and getPerson
   * then returns null for every user.
   */
  protected static Map<String, IMSPerson> lastPeople = null;
  /**
   * Pending enrollment messages by user id. Values stored through setPendingEnrollments have
   * already passed removeUnsupportedCaptureTypes, and getEnrollmentMsg(userId, enrollId) searches
   * only this map.
   */
  protected static Map<String, IMSMessage[]> pendingEnrolls = null;
  /**
   * Unfiltered message infos by user id. A stored empty array counts as a cached "no messages"
   * answer, unlike a missing key, which makes getMessagesForPerson ask the server.
   */
  protected static Map<String, IMSMessageInfo[]> msgInfos = null;
  protected static IMSPerson lastTenantData = null;
  protected static IMSPerson[] lastDeviceOwners = null;
  /**
   * hiddenEnrollments can become null through clearHiddenEnrollments and is rebuilt lazily by
   * hideEnrollment and showEnrollment; skippedAlerts is null-checked everywhere, and
   * skippedEnrollments is used without a check except in unSkipEnrollment.
   */
  protected static PStrings skippedAlerts = new PStrings( SKIPPED_ALERTS );
  protected static PStrings hiddenEnrollments = new PStrings(HIDDEN_ENROLLMENTS);
  protected static PStrings skippedEnrollments = new PStrings(SKIPPED_ENROLLMENTS);
  /**
   * areCredsSet needs both flags. imsSet is set only by a successful startIMS, credsSet only by
   * checkCreds after acquireOAuthCredentials returns, and resetCreds clears both.
   */
  private static boolean imsSet = false;
  private static boolean credsSet = false;
  public static final int IMS_REQ_CODE = 1964;
  protected static SDK sdk = null;
  /**
   * Nothing in this class assigns these; checkCreds passes sClientId and sClientSecret to
   * acquireOAuthCredentials exactly as they stand.
   */
  public static String sClientId;
  public static String sClientSecret;
  public static String sUserManagerUrl;
  public static String sFlavor;

  /**
   * Returns the shared instance and creates it on first use. All caches are static fields, so
   * every instance sees the same data.
   */
  public static SDK get()
  {
    if( sdk == null )
    {
      sdk = new SDK();
    }
    return sdk;
  }

  /**
   * Any construction replaces the instance that get() returns; because the caches are static, this
   * changes no cached data.
   */
  public SDK()
  {
    sdk = this;
  }

  /**
   * clears all single copy objects from memory except the personId
   */
  public synchronized void clearCache()
  {
    // setPerson(null) ignores null, so the people are actually dropped by clearPeople.
    // clearRegistered writes false for every stored user, which also clears their pendings. The
    // skipped and hidden lists survive.
    setPerson( null );
    setTenantData( null );
    setDeviceOwners( null );
    clearPeople();
    clearMsgInfos();
    clearPendings();
    clearRegistered();
  }

  /**
   * unhide all hidden enrollments
   */
  public void clearHiddenEnrollments()
  {
    // With the reference gone, isEnrollmentHidden reports false for every id; hideEnrollment and
    // showEnrollment build a new list with the same key on their next use.
    hiddenEnrollments = null;
  }
  
  /**
   * will clear the pending messages list as well as the cached list of messages for user
   */
  public void clearMsgs() 
  {
    // clearRegistered already drops each stored user's pendings through setRegistered;
    // clearPendings then discards the whole map, including users that are not in Prefs.
    clearMsgInfos();
    clearRegistered();
    clearPendings();
  }
  
  /**
   * returns true if enrollment has been skipped by user
   * @param enrollId
   * @return
   */
  public boolean isEnrollmentSkipped(String enrollId)
  {
    // A null or empty enrollId never counts as skipped, even if such a value was added to the
    // list.
    boolean cancelled = false;
    List<String> enrollments = skippedEnrollments.getStrings();
    if (enrollments != null && notEmpty( enrollId ) )
    {
      cancelled = enrollments.contains(enrollId);
    }
    return cancelled; 
  }
  
  /**
   * Once added, getPendingEnrollments(userId, true) and any count that hides skipped ones leave
   * this enrollment out; unSkipEnrollment, unSkipHideEnrollments and removePendingEnrollment take
   * it off the list again.
   */
  public void skipEnrollment(String enrollId)
  {
    skippedEnrollments.addString(enrollId);
  }

  /**
   * skips all the pending enrollments of the user that have the given capture type, or all of them if none is given
   *
   * @param userId
   * @param captureType
   * @return
   */
  public String skipEnrollments( String userId, String captureType )
  {
    // The id stays empty on every path; the result of the method is only the entries added to
    // skippedEnrollments.
    String id = "";
    try
    {
      // This may reach the server. A NOT_REGISTERED IOException or any other failure is only
      // logged, and skips recorded before the failure stay in place.
      IMSMessage[] msgs = getAllPendingEnrollments( userId );
      if( msgs != null && msgs.length > 0 )
      {
        for( IMSMessage msg : msgs )
        {
          // An empty captureType matches every message. Otherwise the comparison is exact, so
          // "Palm" would not match "palm".
          if( isEmpty( captureType ) || captureType.equals( getCaptureType( msg ) ) )
          {
            skipEnrollment( getEnrollId( msg ) );
          }
        }
      }
    }
    catch( Exception ex )
    {
      IMSHelper.logError( ex );
    }
    return id;
  }
  
  /**
   * delete the cached list
   */
  public void clearSkippedEnrollments()
  {
    skippedEnrollments.clear();
  }

  public synchronized void clearPeople()
  {
    lastPeople = null;
  }

  public synchronized void clearMsgInfos()
  {
    msgInfos = null;
  }

  public synchronized void clearPendings()
  {
    pendingEnrolls = null;
  }

  /**
   * Writes false to the "registered" pref of each user that Prefs lists, and through setRegistered
   * this also drops each user's cached pendings. "was_registered" is left as it is.
   */
  public synchronized void clearRegistered()
  {
    List<String> users = Prefs.get().getUsers();
    if( users != null && users.size() > 0 )
    {
      for( String userId : users )
      {
        removeRegistered(userId);
      }
    }
  }

  /**
   * Unlike clearCache, this keeps the cached people and the registration prefs, but forgets the
   * skipped enrollments as well as the messages and pendings.
   */
  public synchronized void reset()
  {
    clearSkippedEnrollments();
    clearMsgInfos();
    clearPendings();
  }

  /**
   * Will reset creds checks so credentials are reset again
   */
  public void resetCreds()
  {
    // With both flags false, the next checkCreds starts IMS and acquires credentials again. Until
    // then isDeviceRegistered(IMSPerson) returns false and answers only from the cached prefs.
    credsSet = false;
    imsSet = false;
    reset();
  }

  /**
   * Forgets everything held about one user: the cached messages and pendings, both registration
   * prefs (written as false) and the cached person. getAllPendingEnrollments calls this before it
   * refetches for a user other than the current one.
   */
  public synchronized void resetUser(String userId)
  {
    clearMsgInfos(userId);
    clearPendings(userId);
    setWasRegistered( userId, false);
    removeRegistered(userId);
    removePerson( userId );
  }

  /**
   * Returns false when either id is empty, so while Prefs has no current user, every user counts
   * as not current.
   */
  public boolean isCurrentUser(String userId)
  {
    boolean sameUser = false;
    String lastUser = Prefs.get().getCurrentUser();
    if (notEmpty(userId) && notEmpty(lastUser))
    {
      sameUser = userId.equals(lastUser);
    }
    return sameUser;
  }

  public synchronized void clearMsgInfos( String userId )
  {
    if( msgInfos != null )
    {
      msgInfos.remove( userId );
    }
  }

  public synchronized void clearPendings( String userId )
  {
    if( pendingEnrolls != null )
    {
      pendingEnrolls.remove( userId );
    }
  }

  public synchronized void removeRegistered( String userId )
  {
    setRegistered( userId, false );
  }

  /**
   * Reads only the stored flag and never contacts the server; a user that was never stored reads
   * as false.
   */
  public boolean isRegistered( String userId )
  {
    return Prefs.get().getPref( "registered", userId, false );
  }


  /**
   * A true value also sets was_registered, which then stays true after a later false until
   * resetUser or unregisterUser clears it. A false value drops the user's cached pendings, so they
   * are fetched again after the user registers again.
   */
  public synchronized void setRegistered( String userId, boolean registered )
  {
    Prefs.get().setPref( "registered", userId, registered );
    if( registered )
    {
      setWasRegistered( userId, registered );
    }
    else
    {
      clearPendings(userId);
    }
  }
  
  public synchronized void setWasRegistered( String userId, boolean registered )
  {
    Prefs.get().setPref( "was_registered", userId, registered );
  }


  public synchronized boolean wasRegistered( String userId )
  {
    return Prefs.get().getPref( "was_registered", userId, false );
  }

  public synchronized void setTenantData( IMSPerson lastTenantData )
  {
    SDK.lastTenantData = lastTenantData;
  }

  public synchronized void setDeviceOwners( IMSPerson[] lastDeviceOwners )
  {
    SDK.lastDeviceOwners = lastDeviceOwners;
  }

  /**
   * Returns null when no pending enrollment has this bio type. It throws IOException for an empty
   * userId, or, through getAllPendingEnrollments, when the device is not registered for the user.
   */
  public String getEnrollId( String userId, int bioId ) throws IOException
  {
    String result = null;
    IMSMessage msg = getEnrollmentMsg( userId, bioId );
    if( msg != null )
    {
      result = getEnrollId( msg );
    }
    return result;
  }

  /**
   * The numeric enrollId becomes its decimal string, so 1234 gives "1234"; a null info gives null.
   */
  public String getEnrollId( IMSMessageInfo.EnrollInfo ei )
  {
    String enrollId = null;
    if( ei != null )
    {
      enrollId = Long.toString(ei.enrollId);
    }
    return enrollId;
  }

  public String getEnrollId( IMSResponse imsr )
  {
    String enrollId = null;
    if( imsr != null )
    {
      IMSMessageInfo mi = imsr.getMessageInfo();
      if( mi != null )
      {
        enrollId = getEnrollId( mi.getEnrollInfo() );
      }
    }
    return enrollId;
  }

  /**
   * Returns 0 when the message or its enroll info is missing. Callers treat 0 as "no bio type";
   * for example, getEnrollmentMsg searches only for a bioId above 0.
   */
  public static int getBioId( IMSMessage enrollMsg )
  {
    int id = 0;
    if( enrollMsg != null )
    {
      IMSMessageInfo.EnrollInfo enrollInfo = enrollMsg.getEnrollInfo();
      if( enrollInfo != null )
      {
        id = enrollInfo.bioType;
      }
    }
    return id;
  }
  
  /**
   * Looks up the CaptureAlgorithm registered for the capture type; an empty or null capture type
   * returns 0 without a lookup.
   */
  public static int getBioId(String captureType)
  {
    int id = 0;
    if (notEmpty(captureType))
    {
      id = CaptureAlgorithm.get(captureType).getBioType();
    }
    return id;
  }

  /**
   * Starts from the per-user "palm_bio_type" pref, or defBioId when it is unset, and corrects it
   * from the user's pending palm enrollments without saving the correction. Examples: stored 0
   * with three palm enrollments gives 2, stored 1 with none gives 0, stored 2 with exactly one
   * gives that enrollment's bioType. Values above 2 come back as stored.
   */
  public static int getBioId( String userId, int defBioId )
  {
    //select or unselected only
    int bioId = Prefs.get().getPref( "palm_bio_type", userId, defBioId );
    try
    {
      //only one choice no matter what is selected or unselected
      //just fix it to be correct
      if( bioId <= 2 )
      {
        // Any failure here, such as an unregistered device or an empty userId, is swallowed below,
        // so the stored value is returned unchanged.
        IMSMessage[] msgs = SDK.get().getAllPendingEnrollments( userId );
        if( msgs != null && msgs.length > 0 )
        {
          // skipHidden is false, so hidden and skipped palm enrollments are counted as well.
          int palms = SDK.get().countCaptureTypes( msgs, SDK.Modality.palm, false );
          if( bioId < 2 )
          {
            //always select it if there are two or more and it was incorrectly not selected
            if( palms > 1 )
            {
              bioId = 2;
            }
            //unselect it if there are less than one
            else if( palms < 1 )
            {
              bioId = 0;
            }
          }
          //see if we are at least consistent
          else if( 2 == bioId )
          {
            if( 1 == palms )
            {
              bioId = getBioId( msgs, SDK.Modality.palm );
            }
          }
        }
      }
    }
    catch( Exception ex )
    {

    }
    return bioId;
  }

  /**
   * Returns "" rather than null when the message or its enroll info is missing, so callers can
   * call equals on the result directly.
   */
  public static String getCaptureType( IMSMessage enrollMsg )
  {
    String id = "";
    if( enrollMsg != null )
    {
      IMSMessageInfo.EnrollInfo enrollInfo = enrollMsg.getEnrollInfo();
      if( enrollInfo != null )
      {
        id = enrollInfo.captureType;
      }
    }
    return id;
  }

  public String getCaptureType(String userId, String enrollId)
  {
    // The result is null only when getEnrollmentMsg throws, for example for an empty userId; an
    // enrollment missing from the cache gives "" from getCaptureType(IMSMessage).
    String capType = null;
    try
    {
      capType = getCaptureType(getEnrollmentMsg( userId, enrollId ));
    }
    catch( Exception ex)
    {

    }
    return capType;
  }

  public static String getCaptureType( IMSMessageInfo msgInfo )
  {
    String id = "";
    if( msgInfo != null )
    {
      IMSMessageInfo.EnrollInfo enrollInfo = msgInfo.getEnrollInfo();
      if( enrollInfo != null )
      {
        id = enrollInfo.captureType;
      }
    }
    return id;
  }

  /**
   * Returns "" for a null message but null for a message without enroll info, because
   * getEnrollId(EnrollInfo) returns null in that case.
   */
  public String getEnrollId( IMSMessage enrollMsg )
  {
    String id = "";
    if( enrollMsg != null )
    {
      id = getEnrollId( enrollMsg.getEnrollInfo() );
    }
    return id;
  }

  /**
   * Looks only in the cache and never contacts the server; returns null when the user is not
   * cached or the cache was cleared.
   */
  public IMSPerson getPerson(String userId)
  {
    IMSPerson lastPerson = null;
    if( lastPeople != null )
    {
      lastPerson = lastPeople.get(userId);
    }
    return lastPerson;
  }

  /**
   * Entries are keyed by person.getUserId(), so a later person with the same user id replaces the
   * earlier one. A null person is ignored, so this can never clear an entry.
   */
  public synchronized void setPerson( IMSPerson person )
  {
    if( person != null )
    {
      if( lastPeople == null )
      {
        lastPeople = new HashMap<>();
      }
      if( lastPeople != null )
      {
        lastPeople.put( person.getUserId(), person );
      }
    }
  }

  public synchronized void removePerson( String userId )
  {
    if( lastPeople != null )
    {
      lastPeople.remove( userId );
    }
  }


  /**
   * @param person - the current user's person if null
   * @param templateId
   * @param metadata
   * @return
   */
  public IMSMessage pullDirectMessage( IMSPerson person, String templateId, JsonObject metadata )
  {
    IMSMessage lastMsg = null;
    try
    {
      // Offline, this returns null without trying. A failure is passed to Working and also leaves
      // the result null.
      if( Working.get().isNetworkAvailable( false ) )
      {
        start();
        if( metadata == null )
        {
          metadata = new JsonObject();
        }
        // With no person given, the person for Prefs' user id is looked up first, from the cache
        // or the server, and cached by that lookup.
        lastMsg = IMS.pullDirectMessage( person == null ? getPersonWithUserId( Prefs.get().getUserId() ) : person, templateId,
            metadata );
        end( "pullDirectMessage", templateId );
      }
    }
    catch( Exception ex )
    {
      Working.get().setWorking( ex );
    }
    return lastMsg;
  }

  /**
   * Runs unCancelAndRenderMessage on a new plain thread so its lookups do not block the caller;
   * exceptions thrown there go only to Working.
   */
  public void unCancelAndRenderMessageBack(
      final String userId, final String enrollId
  )
  {

      Thread th = new Thread(new Runnable() {
          @Override
          public void run() {
              try
              {
                  unCancelAndRenderMessage( userId, enrollId );
              }
              catch( Exception ex )
              {
                  Working.get().setWorking( ex );
              }
          }
      });

      th.start();
  }

  /**
   * Palm enrollments are not rendered here: the enrollment is unhidden, Alerts is given bio id 2
   * when getBioId reports 0, and a registration check is run through SpecialOps. Other capture
   * types are rendered only when the enrollment is found among the cached pendings.
   */
  public void unCancelAndRenderMessage( String userId, String enrollId ) throws IMSMessage.UnsupportedCaptureTypeException, IOException
  {
    if( notEmpty( enrollId ) )
    {
      // Only the cached pendings are used. If they are not cached, the capture type is "", the
      // palm branch is skipped, and the non-palm branch also finds no message.
      String captureType = SDK.get().getCaptureType( userId, enrollId );
      if( SDK.isPalm( captureType ) )
      {
        SDK.get().removeHiddenEnrollment( enrollId );
        // With 0 as the default, an unset pref is corrected by the pending palm count; for
        // example, two palm enrollments yield 2, and the Alerts call is then skipped.
        int bioId = SDK.get().getBioId( userId, 0 );
        if( 0 == bioId )
        {
          Alerts.get().setBioId( userId, 2 );
        }
        SpecialOps.setProceed( true );
        SpecialOps.doOp( SpecialOps.OP_CHECK_REGISTRATION );
      }
      else
      {
        IMSMessage msg = getEnrollmentMsg( userId, enrollId );
        if( msg != null )
        {
          removeHiddenEnrollment( enrollId );
          renderMessage( "unCancelAndRenderMessage", msg, MainActivity.get(), MainActivity.get(), true );
          BtnHelper.get().updateWarnings( false );
        }
      }
    }
  }

  public String getServerURL( boolean stripOffGMIServer )
  {
    String url = IMS.getServerURL();
    if( stripOffGMIServer )
    {
      int index = url.indexOf( "/gmiserver" );
      if( index > 0 )
      {
        url = url.substring( 0, index );
      }
    }
    return url;
  }

  /**
   * Builds a message from a url template for the person of userId, or for a new IMSPerson on the
   * current server when none is found, and renders it with isMsg false. Nothing happens while the
   * network is unavailable.
   */
  public void renderTemplate( String userId, String optionalUrl )
  {
    Log.d( getClass().getSimpleName(), String.format( ".renderTemplate(%s, %s)", userId, optionalUrl ) );
    try
    {
      if( Working.get().isNetworkAvailable( false ) )
      {
        IMSPerson person = getPersonWithUserId( userId );
        if( person == null )
        {
          person = new IMSPerson( "IWSPerson", IMS.getServer() );
        }
        if( person != null )
        {
          IMSMessageInfo info = new IMSMessageInfo( "/tenant/ImageWare" );
          info.personId = person.id;
          info.applicationCode = person.getServer().getTenant().getApplicationCode();
          JsonObject template = new JsonObject();
          template.addProperty( "type", "url" );
          // A null optionalUrl makes startsWith below throw; that exception is caught, passed to
          // Working and shown as a toast.
          String url = optionalUrl;
          // relative urls are resolved against the server
          if( !url.startsWith( "http" ) )
          {
            // For example, "/help" and "help" both become the stripped server URL plus "/help".
            // Anything that starts with "http", which includes "https", is used as it is.
            if( url.startsWith( "/" ) )
            {
              url = getServerURL( true ) + url;
            }
            else
            {
              url = getServerURL( true ) + "/" + url;
            }

          }
          template.addProperty( "body", url );
          IMSMessage msg = IMSMessage.constructMessage( info, person, template );
          if( msg != null )
          {
            renderMessage( "renderTemplate", msg, ActivityHelper.activity, MainActivity.get(), false );
          }
        }
      }
    }
    catch( Exception ex )
    {
      Working.get().setWorking( ex );
      ToastHelper.get().show( ex );
    }
  }

  public synchronized boolean startGCM( String GCMID, Context ctx )
  {
    return startGCM( GCMID, ctx, false );
  }

  /**
   * @param GCMID - passed to IMS.startGCM underlying sdk call of the same name
   * @param ctx   - the application context
   * @param setIfNull - passed to IMS.startGCM
   * @return
   */
  public synchronized boolean startGCM( String GCMID, Context ctx, boolean setIfNull )
  {
    boolean result = false;
    try
    {
      // Catching Throwable turns errors from the SDK call into a false result reported to Working,
      // so they do not propagate.
      result = IMS.startGCM( GCMID, ctx, setIfNull );
    }
    catch( Throwable th )
    {
      Working.get().setWorking( new Exception( th ) );
    }
    return result;
  }

  /**
   * A true result means only that the IMS call returned without throwing; a failure is logged and
   * gives false.
   */
  public synchronized boolean unregisterApplicationForDevice( IMSPerson person )
  {
    boolean unregistered = false;
    try
    {
      start();
      IMS.unregisterApplicationForDevice( person );
      unregistered = true;
      end( "unregisterApplicationForDevice", person != null ? person.getUserId() : "" );
    }
    catch( Exception ex )
    {
      IMSHelper.logError( ex );
    }
    return unregistered;
  }

  /**
   * The local registration prefs are removed before the server call, so the user reads as not
   * registered locally even when no person is found or the call fails. The cached person and
   * pendings are kept, and every failure gives false.
   */
  public synchronized boolean unregisterUser( String userId )
  {
    boolean unregistered = false;
    start();
    try
    {
      Prefs.get().removePref( "registered", userId );
      Prefs.get().removePref( "was_registered", userId );
      IMSPerson person = getPersonWithUserId( userId );
      if( person != null )
      {
        unregistered = unregisterApplicationForDevice( person );
      }
      end( "unregisterUser", userId );
    }
    catch( Exception ex )
    {

    }
    return unregistered;
  }

  /**
   * Marks the message as read, or as rejected if a reject reason is given, and removes it from the cached messages.
   *
   * @param userId
   * @param msgId
   * @param rejectReason
   * @return true if the function was successful.
   */
  public synchronized boolean markAsRead( String userId, String msgId, String rejectReason )
  {
    boolean success = true;
    try
    {
      // An empty userId or msgId does nothing here, yet the method still returns true and
      // refreshes the warnings.
      if( notEmpty( userId ) && notEmpty( msgId ) )
      {

        boolean hasRejectReason = notEmpty( rejectReason );
        start();
        IMSMessageInfo msg = null;
        try
        {
          IMSPerson person = getPersonWithUserId( userId );
          if( person != null )
          {
            msg = getMessageInfoFromId( msgId, person );
            if( msg != null )
            {
              if( hasRejectReason )
              {
                IMS.markMessageAsRejected( msg, rejectReason );
              }
              else
              {
                IMS.markMessageAsRead( msg );
              }
            }
          }
        }
        catch( Exception ex )
        {
          if( hasMsg( ex, "post_back.send.failed" ) )
          {
            // a failed post back still counts as success
            Working.get().setWorking( ex );
            // For a rejection whose post back failed, the message is then also marked as read, and
            // any error from that second call is ignored. Any failure without this message text
            // sets success to false.
            if( msg != null && hasRejectReason )
            {
              try
              {
                IMS.markMessageAsRead( msg );
              }
              catch( Exception ext )
              {

              }
            }
          }
          else
          {
            success = false;
          }
        }
        // This runs whether or not the server call worked, so the message leaves the local cache
        // even after a failure. An IOException from it reaches the outer catch and gives false.
        removeCachedMessage( userId, msgId );
        end( hasRejectReason ? "markMessageAsRejected" : "markMessageAsRead" );
      }
    }
    catch( Exception ex )
    {
      success = false;
      Working.get().setWorking( ex );
    }
    // This runs on every path, including the early-out for empty ids and the failure paths.
    BtnHelper.get().updateWarnings( null );
    return success;
  }

  /**
   * Asks IMS to register the device for userId, then sets the per-user "show_reg_complete_dialog"
   * pref, which is set only when that call did not throw.
   */
  public boolean sendEmailToUser( String userId )
  {
    boolean success = true;
    try
    {
      start();
      IMS.registerDeviceWithUserId( userId );
      Prefs.get().setPref( "show_reg_complete_dialog", userId, true );
      end( "registerDeviceWithUserId", "sent email to: " + userId );
    }
    catch( Exception ex )
    {
      success = false;
      Working.get().setWorking( ex );
    }
    return success;
  }

  public boolean areCredsSet()
  {
    return credsSet && imsSet;
  }

  /**
   * With no MainActivity this returns the current flag without trying anything. startIMS swallows
   * its own errors, so a failed start leaves imsSet false for a retry on the next call, and
   * credentials are still requested in the meantime. An exception from acquireOAuthCredentials
   * clears credsSet and returns false.
   */
  public boolean checkCreds()
  {
    try
    {
      if( MainActivity.get() != null )
      {

        if( !imsSet )
        {
          // IMS has to be started before the credentials are acquired
          startIMS( MainActivity.get().getApplicationContext(), Prefs.get().getServerURL(),
                  Prefs.get().getTenantId( MainActivity.get().getTenantId() ), MainActivity.get().getAppId() );
        }
        // Once credsSet is true it is not acquired again, so new sClientId or sClientSecret values
        // take effect only after resetCreds.
        if( !credsSet )
        {
          if( acquireOAuthCredentials( sClientId, sClientSecret ) )
            credsSet = true;
        }
      }
    }
    catch( Exception ex )
    {
      Log.e( "SDK.checkCreds()", String.format( "Creds not set for some reason, exception was: %s", ex.getMessage() ), ex );
      ex.printStackTrace();
      credsSet = false;
    }
    return credsSet;
  }

  /**
   * imsSet becomes true only when IMS.startIMS returns normally; on an error it is passed to
   * Working and the flag keeps its old value.
   */
  public synchronized void startIMS( Context context, String serverUrl, String tenantId, String appCode )
  {
    try
    {
      start();
      IMS.startIMS( context, serverUrl, tenantId, appCode );
      imsSet = true;
      end( "startIMS", serverUrl );
    }
    catch( Exception ex )
    {
      Working.get().setWorking( ex );
    }
  }

  /**
   * Returns true or throws, and never returns false. It does not change credsSet itself;
   * checkCreds sets that flag from the result.
   */
  public synchronized boolean acquireOAuthCredentials( String client_id, String client_secret ) throws IMSServerException, IOException
  {
    boolean set = false;
    start();
    IMS.acquireOAuthCredentials( client_id, client_secret );
    set = true;
    end( "acquireOAuthCredentials", client_id );
    return set;
  }

  /**
   * Errors are only passed to Working. No cached people, pendings or messages are cleared when the
   * tenant changes.
   */
  public synchronized void setTenantId( String tenantId )
  {
    try
    {
      start();
      IMS.setTenantId( tenantId );
      end( "setTenantId", tenantId );
    }
    catch( Exception ex )
    {
      Working.get().setWorking( ex );
    }
  }

  /**
   * @param bioId
   * @return the capture type of the bio type, or "" if it is unknown
   */
  public static String getCaptureTypeForBio( int bioId )
  {
    CaptureAlgorithm captureAlgorithm = CaptureAlgorithm.get(bioId);
    return captureAlgorithm == null ? "" : captureAlgorithm.getCaptureType();
  }

  /**
   * @param captureType
   * @return the icon and the name resource ids of the capture type, 0 for unknown ones
   */
  public static Point getModalityResId( String captureType )
  {
    int icon = 0;
    int mod = 0;
    // Capture types outside the five branches below, and null, give Point(0, 0). "fingerprint" is
    // compared as a literal because there is no constant for it.
    if( MODALITY_FACE.equals( captureType ) )
    {
      icon = R.drawable.gvid_app_biometric_face_gray;
      mod = R.string.bio_face;
    }
    else if("fingerprint".equals(captureType) )
    {
      icon = R.drawable.gvid_app_biometric_icons_fingerprint_gray;
      mod = R.string.bio_fingerprint;
    }
    else if(SDK.Modality.palm.toString().equals(captureType) )
    {
      icon = R.drawable.gvid_app_biometric_palm_gray;
      mod = R.string.bio_palm;
    }
    else if(MODALITY_PIN.equals( captureType ) )
    {
      icon = R.drawable.gvid_app_biometric_icons_pin_gray;
      mod = R.string.bio_pin;
    }
    // voice one of passphrase or sound
    else if(MODALITY_VOICE.equals(captureType) || MODALITY_PASS.equals(captureType) )
    {
      icon = R.drawable.gvid_app_biometric_voice_gray;
      mod = R.string.bio_voice;
    }
    return new Point( icon, mod );
  }

  /**
   * Only face, palm and pin produce an enum value. Every other capture type, including
   * fingerprint, passphrase and voice, gives null.
   */
  public static Modality getModality( String captureType )
  {
    Modality result = null;
    if( MODALITY_FACE.equals( captureType ) )
    {
      result = Modality.face;
    }
    else if("fingerprint".equals(captureType) )
    {
      result = null;
    }
    else if(MODALITY_PASS.equals(captureType) )
    {
      result = null;
    }
    else if(SDK.Modality.palm.toString().equals(captureType) )
    {
      result = Modality.palm;
    }
    else if(MODALITY_PIN.equals( captureType ) )
    {
      result = Modality.pin;
    }
    else if(MODALITY_PASS.equals(captureType) )
    {
      result = Modality.voice;
    }
    return result;
  }

  /**
   * Reverses the mapping matchBioType uses: voice becomes the passphrase capture type, and a null
   * modality gives null.
   */
  public String getCaptureType( Modality modality )
  {
    String capType = null;
    if( Modality.face == modality )
    {
      capType = MODALITY_FACE;
    }
    else if( Modality.voice == modality )
    {
      capType = MODALITY_PASS;
    }
    else if( Modality.palm == modality )
    {
      capType = MODALITY_PALM;
    }
    else if( Modality.pin == modality )
    {
      capType = MODALITY_PIN;
    }
    return capType;
  }

  public String getCaptureType( int bioId )
  {
    return CaptureAlgorithm.get(bioId).getCaptureType();
  }

  /**
   * Classifies the lowercased template text by substring, and the first match wins, so the order
   * matters. A template containing "facevoice" returns facevoice before face is tried, and face is
   * chosen only when the message also requires face. For example, text "palmpin" returns palm. The
   * result is null when nothing matches.
   */
  public String getModality( IMSMessage msg )
  {
    String result = null;
    String template = msg.getTemplate().toString().toLowerCase();
    if( notEmpty( template ) )
    {
      if( template.contains( "livevoice" ) )
      {
        result = "livevoice";
      }
      else if( template.contains( "facevoice" ) )
      {
        result = "facevoice";
      }
      else if( template.contains( "fingerprint" ) )
      {
        result = "fingerprint";
      }
      else if( template.contains( "yesno" ) )
      {
        result = "yesno";
      }
      else if( template.contains( "face" ) &&
          msg.getRequiredTypes( true ).contains( "face" ))
      {
        result = "face";
      }
      else if( template.contains( "passphrase" ) )
      {
        result = MODALITY_PASS;
      }
      else if( template.contains( "palm" ) )
      {
        result = MODALITY_PALM;
      }
      else if( template.contains( "passphrase" ) )
      {
        result = MODALITY_PASS;
      }
      else if( template.contains( "pin" ) )
      {
        result = MODALITY_PIN;
      }

    }
    return result;
  }


  /**
   * Returns true only when the filtered pending list exists and is empty. A null list, which means
   * nothing could be loaded, or an IOException such as NOT_REGISTERED gives false. Hidden, skipped
   * and uncapturable enrollments do not count as pending.
   */
  public boolean isEnrolled( String userId )
  {
    boolean enrolled = false;
    try
    {
      IMSMessage[] enrollments = getPendingEnrollments( userId, true );
      if( enrollments != null )
      {
        if( enrollments.length == 0 )
        {
          return true;
        }
      }
    }
    catch( IOException ex )
    {

    }
    return enrolled;
  }

  /**
   * Uses only the cached person, so without one the answer is false whatever the server holds; a
   * failure inside the check also gives false.
   */
  public boolean isEnrolled( String userId, String captureType )
  {
    boolean enrolled = false;
    try
    {
      if( notEmpty( userId ) && notEmpty( captureType ) )
      {
        IMSPerson person = getPerson( userId );
        if( person != null )
        {
          final List<String> enrolledCaptureTypes = person.getEnrolledCaptureTypes();
          enrolled = enrolledCaptureTypes.contains(captureType);
        }
      }
    }
    catch( Exception ex )
    {
      enrolled = false;
      Working.get().setWorking( ex );
    }
    return enrolled;
  }

  /**
   * Looks up the person, from the server if the person is not cached, and a missing person reads
   * as not enrolled; an IOException from the lookup propagates.
   */
  public boolean isEnrolled( String userId, IMS.ModalityType modality ) throws IOException
  {
    boolean enrolled;
    IMSPerson person = getPersonWithUserId( userId );
    enrolled = person != null ? person.isEnrolled( modality ) : false;
    return enrolled;
  }

  /**
   * Check if a user is enrolled
   *
   * @param userId
   * @param msg
   * @return null if the user is enrolled for that message, otherwise the id of the pending enrollment required to satisfy the message
   * @throws IOException
   */
  public String isEnrolled( String userId, IMSMessage msg ) throws IOException
  {
    String modalityType = getModality( msg );
    Log.d( TAG, String.format( "isEnrolled(%s, %s): template: %s, required: %s, optional: %s, desc: %s, modalityType: %s", userId, msg.getSubject(),
        msg.getTemplate(), msg.getRequiredTypes( true ), msg.getOptionalTypes(), msg.getDescription(), modalityType ) );

    String enrollId = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    IMSPerson person = getPersonWithUserId( userId );
    if( person != null )
    {
      IMSMessageInfo mi = msg.getMessageInfo();
      if( mi != null )
      {
        boolean enrolled = false;
        // Hidden and skipped enrollments are included, so they can still be returned as the
        // enrollment a message needs.
        IMSMessage[] enrollments = getAllPendingEnrollments( userId );
        // a single pending palm enrollment does not count
        if( enrollments != null && 1 == enrollments.length && SDK.isPalm( getCaptureType( enrollments[0] ) ) )
        {
          enrollments = null;
        }
        // When this is true, no relevant enrollment is pending, so the user counts as enrolled and
        // the method returns null.
        enrolled = (enrollments == null || enrollments.length == 0);
        if( !enrolled )
        {
          // Required types are checked in the set's iteration order, and the first type the person
          // is not enrolled in decides. For example, with required {face, pin} and face not
          // enrolled, the id of the pending face enrollment is returned, or null if none matches.
          Set<String> rt = msg.getRequiredTypes( true );
          if( rt != null && rt.size() > 0 )
          {
            for( String reqModality : rt )
            {
              if( !person.isEnrolled( SDK.get().getBioId( reqModality ) ) )
              {
                enrollId = getPendingEnrollId( enrollments, reqModality );
                break;
              }
            }
          }
          else
          {
            // Without required types, the modality from the template decides. yesno or an unknown
            // modality skips the person check, and a null modality makes getPendingEnrollId return
            // null.
            String capType = getModality( msg );
            if( notEmpty( capType ) && !"yesno".equals( capType ) )
            {
              enrolled = isEnrolled( userId, capType );
            }
            if( !enrolled )
            {
              enrollId = getPendingEnrollId( enrollments, capType );
            }
          }
        }
      }
    }

    return enrollId;
  }

  /**
   * Returns the id of the first non-null enrollment whose capture type equals modality; the result
   * is null when modality is empty or nothing matches.
   */
  public String getPendingEnrollId( IMSMessage[] enrollments, String modality )
  {
    String enrollId = null;
    if( notEmpty( modality ) )
    {
      if( enrollments != null && enrollments.length > 0 )
      {
        for( IMSMessage emsg : enrollments )
        {
          if( emsg != null )
          {
            IMSMessageInfo mi = emsg.getMessageInfo();
            if( mi != null )
            {
              IMSMessageInfo.EnrollInfo ei = mi.getEnrollInfo();
              if( ei != null && matchCaptureType( ei.captureType, modality ) )
              {
                enrollId = getEnrollId( ei );
                break;
              }
            }
          }
        }
      }
    }
    return enrollId;
  }

  /**
   * Joins the cached person's enrolled capture types with those of every pending enrollment of the
   * current user, hidden and skipped ones included, and looks for palm. An IOException, such as
   * NOT_REGISTERED or an empty current user, is logged, and then only the enrolled types count.
   */
  public boolean isPalmEnabled()
  {
    IMSMessage[] pendingEnrollments;
    String userId = Prefs.get().getCurrentUser();
    final IMSPerson person = get().getPerson( userId );
    List<String> captureTypes = person == null ? new ArrayList<String>() : person.getEnrolledCaptureTypes();
    try
    {
      String captureType;
      pendingEnrollments = getAllPendingEnrollments( userId );
      if( pendingEnrollments != null )
      {
        for( IMSMessage imsMessage : pendingEnrollments )
        {
          captureType = imsMessage.getEnrollInfo().captureType;
          if(!captureTypes.contains( captureType ) )
          {
            captureTypes.add( captureType );
          }
        }
      }
    }
    catch( IOException ex )
    {
      Log.e( getClass().getSimpleName(), String.format( ".isPalmEnabled(): exception: %s", ex.getMessage() ), ex );
    }
    return captureTypes.contains( MODALITY_PALM );
  }

  /**
   * Sums the counts for every user Prefs lists, hidden and skipped enrollments included; a user
   * whose lookup fails contributes 0.
   */
  public int countCaptureTypes( Modality modality )
  {
    int totalCount = 0;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String userId : users )
      {
        try
        {
          totalCount += countCaptureTypes( getAllPendingEnrollments( userId ), modality, false );
        }
        catch( Exception ignore )
        {

        }
      }
    }
    return totalCount;
  }

  /**
   * Counts only the user from Prefs.get().getUserId(); any failure, such as an unregistered
   * device, gives 0.
   */
  public int countCaptureTypes( Modality modality, boolean skipHidden )
  {
    int count = 0;
    try
    {
      count = countCaptureTypes( getAllPendingEnrollments( Prefs.get().getUserId() ), modality, skipHidden );
    }
    catch( Exception ignore )
    {

    }
    return count;
  }

  /**
   * counts the number of a particular capture types presented by imsMessages
   * @param msgs
   * @param modality
   * @param skipHidden - only count those that are not hidden
   * @return the count of those capture types
   */
  public int countCaptureTypes( IMSMessage[] msgs, Modality modality, boolean skipHidden )
  {
    return countCaptureTypes( msgs, modality, skipHidden, false );
  }

  /**
   * @param msgs
   * @param modality
   * @param skipHidden - do not count hidden enrollments
   * @param skipSkipped - do not count skipped enrollments
   * @return
   */
  public int countCaptureTypes( IMSMessage[] msgs, Modality modality, boolean skipHidden, boolean skipSkipped )
  {
    int count = 0;
    if( msgs != null && msgs.length > 0 )
    {
      for( int msgNum = 0; msgNum < msgs.length; msgNum++ )
      {
        IMSMessage message = msgs[msgNum];
        IMSMessageInfo.EnrollInfo ei = message.getEnrollInfo();
        // Each message must carry enroll info. The match goes through the capture type name of the
        // bio type, so every bio type mapping to the same capture type is counted.
        if( matchBioType( modality, ei.bioType ) )
        {
          Log.d( getClass().getSimpleName(), String.format( ".countCaptureTypes(): modality %s matches bioType %d, processing...",
              modality.toString(), ei.bioType ) );
          boolean skipped = get().isEnrollmentSkipped(getEnrollId(ei));
          boolean hidden = get().isEnrollmentHidden(getEnrollId(ei));
          // Taken together, both branches count a matching enrollment unless skipHidden is set and
          // it is hidden, or skipSkipped is set and it is skipped. For example, one visible, one
          // hidden and one skipped palm enrollment count 3 with (false, false), 2 with (true,
          // false) and 1 with (true, true).
          if( skipSkipped && (!skipSkipped || skipped) )
          {
            if( (!skipHidden || (skipHidden && !hidden)) && (!skipSkipped || (skipSkipped && !skipped)) )
            {
              ++count;
            }
          }
          else if( !skipHidden || (skipHidden && !hidden) )
          {
            ++count;
          }
        }
        else
        {
          Log.w( getClass().getSimpleName(), String.format( "countCaptureTypes(): modality %s and bioType %d failed SDK.matchBioType!",
              modality.toString(), ei.bioType ) );
        }
      }
    }
    return count;
  }

  /**
   * @param msgs
   * @param modality - the only one we're interested in
   * @return - the bioType of the first of those messages that deals with that modality
   */
  public static int getBioId( IMSMessage[] msgs, Modality modality )
  {
    int bioId = 0;
    if( msgs != null && msgs.length > 0 )
    {
      for( int msgNum = 0; msgNum < msgs.length; msgNum++ )
      {
        IMSMessage message = msgs[msgNum];
        IMSMessageInfo.EnrollInfo ei = message.getEnrollInfo();
        if( matchBioType( modality, ei.bioType ) )
        {
          // getBioId(message) reads the same enrollInfo.bioType, so the result is the bioType of
          // the first matching message, or 0 when none matches.
          bioId = getBioId( message );
          break;
        }
      }
    }
    return bioId;
  }

  /**
   * Returns true only for two equal non-empty strings; an empty or null value on either side gives
   * false.
   */
  public boolean matchCaptureType( String captureType, String modality )
  {
    boolean match = false;
    if( notEmpty( captureType ) && notEmpty( modality ) )
    {
      if( captureType.equals( modality ) )
      {
        match = true;
      }
      else if( MODALITY_PASS.equals( captureType ) && MODALITY_PASS.equals( modality ) )
      {
        match = true;
      }
    }
    return match;
  }

  /**
   * A bio type of 0 or less, a null modality, or a bio type for which getCaptureTypeForBio returns
   * "" never matches. Other modalities compare by enum name, so palm is compared with "palm".
   */
  public static boolean matchBioType( Modality modality, int bioType )
  {
    boolean match = false;
    if( modality != null && bioType > 0 )
    {
      String bioStr = getCaptureTypeForBio( bioType );
      // voice is captured as passphrase
      String modalityType = modality.equals( Modality.voice ) ? MODALITY_PASS : modality.toString();
      if( notEmpty( bioStr ) && bioStr.equals( modalityType ) )
      {
        match = true;
      }
    }
    return match;
  }

  /**
   * Reads Settings.Secure.ANDROID_ID through MainActivity's content resolver and returns null when
   * there is no MainActivity.
   */
  public String getDeviceId()
  {
    return MainActivity.get() != null ? Settings.Secure.getString( MainActivity.get().getContentResolver(), Settings.Secure.ANDROID_ID ) : null;
  }

  public boolean isDeviceRegistered( String userId )
  {
    return isDeviceRegistered( userId, false );
  }

  public boolean isDeviceRegistered( String userId, boolean refresh )
  {
    boolean registered = false;
    try
    {
      if( notEmpty( userId ) )
      {
        // cached registration status, checked on the server if needed and possible
        registered = isRegistered( userId );
        if( Working.get().isNetworkAvailable( false ) )
        {
          // A cached true is trusted unless refresh is set, while a cached false is checked again
          // whenever the network is up. The person is looked up first, from the cache or the
          // server, and then cached. Offline, the cached flag is the answer.
          if( refresh || !registered )
          {
            IMSPerson person = get().getPersonWithUserId( userId );
            setPerson( person );
            if( person != null )
            {
              registered = isDeviceRegistered( person );
            }
          }
        }
      }

    }
    catch( Exception ex )
    {
      // Every failure, including an IOException from the person lookup, makes the answer false,
      // but the stored pref keeps its value.
      Working.get().setWorking( ex );
      registered = false;
    }
    // Every true answer calls userNowExists, including answers taken from the cached flag alone.
    if( registered )
    {
      Prefs.get().userNowExists();
    }
    return registered;
  }

  /**
   * Returns false without asking the server until credentials are set. After that, the server's
   * answer is written to the "registered" pref, and a false answer also drops the user's cached
   * pendings through setRegistered.
   */
  public boolean isDeviceRegistered( IMSPerson person )
  {
    Boolean registered = false;
    if( areCredsSet() )
    {
      if( person != null )
      {
        String userId = person.getUserId();
        if( notEmpty( userId ) )
        {
          start();
          registered = IMS.checkAndUpdateDeviceRegistration( person );
          if( registered )
          {
            setRegistered( userId, true );
            end( "isDeviceRegistered", userId + " is registered." );
          }
          else
          {
            setRegistered( userId, false );
            ende( "isDeviceRegistered", userId + " is NOT REGISTERED!" );
          }
        }
      }
    }
    return registered;
  }

  /**
   * Returns "" rather than null when there is no person or the lookup fails; a failure is also
   * passed to Working.
   */
  public String getPersonId( String userId )
  {
    String personId = "";
    try
    {
      IMSPerson person = getPersonWithUserId( userId );
      if( person != null )
      {
        personId = person.getId();
      }
    }
    catch( Exception ex )
    {
      personId = "";
      Working.get().setWorking( ex );
    }
    return personId;
  }

  public synchronized IMSPerson getPersonWithUserId( String userId ) throws IOException
  {
    return getPersonWithUserId( userId, false );
  }


  /**
   * gets a identified IMSPerson, from the cache unless refresh is set or it is not cached
   *
   * @param userId
   * @param refresh
   * @return
   */
  public synchronized IMSPerson getPersonWithUserId( String userId, boolean refresh ) throws IOException
  {
    IMSPerson person = null;
    if( notEmpty( userId ) )
    {
      try
      {
        person = getPerson( userId );
        // Offline, this returns whatever is cached, possibly null, even when refresh is set. A
        // null from the server is not cached, because setPerson ignores null, so the next call
        // asks again.
        if( Working.get().isNetworkAvailable( false ) && (refresh || person == null) )
        {
          start();
          person = IMS.getPersonWithUserId( userId, IMS.getServer() );
          end( "getPersonWithUserId", person != null ? person.getUserId() : "no person for " + userId );
          setPerson( person );
        }
      }
      catch( Exception ex )
      {
        Working.get().setWorking( ex );
        // Every failure surfaces as an IOException. Other exceptions are wrapped, and their
        // message is copied unless it is empty and hasMsg finds "null object" in the exception, in
        // which case the message is "".
        if( ex instanceof IOException )
        {
          throw (IOException) ex;
        }
        else
        {
          String message = "";
          if( ex != null )
          {
            if( !isEmpty( ex.getMessage() ) || !hasMsg( ex, "null object" ) )
            {
              message = ex.getMessage();
            }
          }
          throw new IOException( message );
        }
      }
    }
    return person;
  }

  /**
   * Returns the first pending enrollment with this bio type, hidden and skipped ones included. A
   * bioId of 0 or less returns null without touching the server.
   */
  public IMSMessage getEnrollmentMsg( String userId, int bioId ) throws IOException
  {
    IMSMessage result = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    if( bioId > 0 )
    {
      IMSMessage[] enrollments = getAllPendingEnrollments( userId );
      if( enrollments != null )
      {
        for( IMSMessage msg : enrollments )
        {
          if( bioId == getBioId( msg ) )
          {
            result = msg;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Like getEnrollmentMsg(userId, bioId), but it matches the capture type string exactly; an empty
   * captureType returns null without loading anything.
   */
  public IMSMessage getCaptureTypeMsg( String userId, String captureType ) throws IOException
  {
    IMSMessage result = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    if( notEmpty( captureType ) )
    {
      IMSMessage[] enrollments = getAllPendingEnrollments( userId );
      if( enrollments != null )
      {
        for( IMSMessage msg : enrollments )
        {
          if( captureType.equals( getCaptureType( msg ) ) )
          {
            result = msg;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Never returns null: an empty array stands for no match, a bioId of 0 or less, or nothing
   * loaded, because fromMsgList turns null into an empty array.
   */
  public IMSMessage[] getEnrollmentMsgs( String userId, int bioId ) throws IOException
  {
    List<IMSMessage> result = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    if( bioId > 0 )
    {
      IMSMessage[] enrollments = getAllPendingEnrollments( userId );
      if( enrollments != null )
      {
        result = new ArrayList<>();
        for( IMSMessage msg : enrollments )
        {
          if( bioId == getBioId( msg ) )
          {
            result.add( msg );
          }
        }
      }
    }
    return fromMsgList( result );
  }

  /**
   * Returns null whenever the user's pendings are not cached, for example right after
   * clearPendings or setRegistered(userId, false).
   */
  public IMSMessage getEnrollmentMsg( String userId, String enrollId ) throws IOException
  {
    IMSMessage result = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    if( notEmpty( enrollId ) )
    {
      // only the cached pending enrollments are searched
      IMSMessage[] enrollments = pendingEnrolls != null ? pendingEnrolls.get( userId ) : null;
      if( enrollments != null )
      {
        for( IMSMessage msg : enrollments )
        {
          // Messages without enroll info yield a null id and are passed over by the notEmpty
          // check.
          String eid = getEnrollId( msg );
          if( notEmpty( eid ) && enrollId.equals( eid ) )
          {
            result = msg;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * getFirstEnrollId swallows its own failures and returns null, so a failure reads as "no
   * enrollments" here rather than keeping the initial true.
   */
  public boolean hasEnrollments( String userId, boolean hideSkipped )
  {
    boolean has = true;
    try
    {
      has = notEmpty( getFirstEnrollId( userId, hideSkipped ) );
    }
    catch( Exception ignore )
    {
    }
    return has;
  }

  public String getFirstEnrollId( String userId, boolean hideSkipped )
  {
    String enrollId = null;
    try
    {
      IMSMessage fe = getFirstEnrollment( userId, hideSkipped );
      enrollId = getEnrollId( fe );
    }
    catch( Exception ignore )
    {

    }
    return enrollId;
  }

  /**
   * Returns null both when nothing could be loaded and when every pending enrollment was filtered
   * out.
   */
  public IMSMessage getFirstEnrollment( String userId, boolean hideSkipped ) throws IOException
  {
    IMSMessage result = null;
    IMSMessage[] enrollments = getPendingEnrollments( userId, hideSkipped );
    if( enrollments != null )
    {
      if( enrollments.length > 0 )
      {
        result = enrollments[0];
      }
      else
      {
        result = null;
      }
    }
    return result;
  }

  /**
   * Any failure, such as an empty userId or a failed lookup, gives null.
   */
  public IMSMessage getFirstMessageForUser( String userId, boolean hideSkippedAlerts )
  {
    IMSMessage lastMsg = null;
    try
    {
      IMSPerson person = getPersonWithUserId( userId );
      if( person != null )
      {
        lastMsg = getFirstMessageForPerson( person, hideSkippedAlerts );
      }
    }
    catch( Exception ignore )
    {

    }
    return lastMsg;
  }

  /**
   * Only the first info is pulled from the server. When skipped alerts are kept, they sit at the
   * end, so an unskipped alert comes first whenever one exists.
   */
  public IMSMessage getFirstMessageForPerson( IMSPerson person, boolean hideSkippedAlerts )
  {
    IMSMessage result = null;
    IMSMessageInfo[] mis = getMessagesForPerson( person, hideSkippedAlerts );
    if( mis != null && mis.length > 0 )
    {
      try
      {
        result = getMessageFromId( mis[0], person );
      }
      catch( Exception ex )
      {
        result = null;
        Working.get().setWorking( ex );
      }
    }
    return result;
  }

  public IMSMessageInfo[] getMessagesForUser( String userId, boolean hideSkippedAlerts ) throws IOException
  {
    return getMessagesForPerson( getPersonWithUserId( userId ), hideSkippedAlerts );
  }

  public boolean isAlertSkipped( String msgId )
  {
    boolean cancelled = false;
    if( skippedAlerts != null )
    {
      List<String> alerts = skippedAlerts.getStrings();
      if( alerts != null && notEmpty( msgId ) )
      {
        cancelled = alerts.contains( msgId );
      }
    }
    return cancelled;
  }

  public void skipAlert( String msgId )
  {
    if( skippedAlerts == null )
    {
      skippedAlerts = new PStrings( SKIPPED_ALERTS );
    }
    if( skippedAlerts != null )
    {
      skippedAlerts.addString( msgId );
    }
  }

  /**
   * The alert is no longer skipped, so getMessagesForPerson lists it among the unskipped alerts
   * again.
   */
  public void alertRemove( String msgId )
  {
    if( skippedAlerts != null )
    {
      skippedAlerts.removeString( msgId );
    }
  }

  /**
   * Never returns null: a null or all-null input gives an empty array.
   */
  public IMSMessageInfo[] pack( IMSMessageInfo[] minfos )
  {
    IMSMessageInfo[] infos = null;
    if( minfos != null )
    {
      // drops the null entries
      List<IMSMessageInfo> ninfoList = toList( minfos );
      if( ninfoList != null )
      {
        infos = fromList( ninfoList );
      }
    }
    if( infos == null )
    {
      infos = new IMSMessageInfo[0];
    }
    return infos;
  }

  /**
   * A null list gives an empty array, so callers can read length directly; fromMsgList below does
   * the same for messages.
   */
  public IMSMessageInfo[] fromList( List<IMSMessageInfo> ninfoList )
  {
    IMSMessageInfo[] infos = null;
    if( ninfoList != null )
    {
      infos = ninfoList.toArray( new IMSMessageInfo[ninfoList.size()] );
    }
    if( infos == null )
    {
      infos = new IMSMessageInfo[0];
    }
    return infos;
  }

  public IMSMessage[] fromMsgList( List<IMSMessage> nList )
  {
    IMSMessage[] infos = null;
    if( nList != null )
    {
      infos = nList.toArray( new IMSMessage[nList.size()] );
    }
    if( infos == null )
    {
      infos = new IMSMessage[0];
    }
    return infos;
  }


  /**
   * Appends skipList to ninfoList in place, which changes the caller's list, and returns the
   * combined array; the skipped entries thus follow the unskipped ones.
   */
  public IMSMessageInfo[] addList( List<IMSMessageInfo> ninfoList, List<IMSMessageInfo> skipList )
  {
    if( ninfoList == null )
    {
      ninfoList = new ArrayList<>();
    }
    if( ninfoList != null )
    {
      if( skipList != null && skipList.size() > 0 )
      {
        for( IMSMessageInfo skippedMsg : skipList )
        {
          ninfoList.add( skippedMsg );
        }
      }
    }
    return fromList( ninfoList );
  }

  /**
   * Always returns a list, which is empty for null or all-null input; null elements are dropped.
   */
  public List<IMSMessageInfo> toList( IMSMessageInfo[] infos )
  {
    List<IMSMessageInfo> ninfoList = null;
    if( infos != null && infos.length > 0 )
    {
      for( IMSMessageInfo mi : infos )
      {
        if( mi != null )
        {
          if( ninfoList == null )
          {
            ninfoList = new ArrayList<>();
          }
          ninfoList.add( mi );
        }
      }
    }
    if( ninfoList == null )
    {
      ninfoList = new ArrayList<>();
    }
    return ninfoList;
  }

  /**
   * Returns the messages of a registered and enrolled person. Errors are swallowed,
   * in which case null is returned.
   *
   * @param person
   * @param hideSkipped - leave out the alerts the user has skipped
   * @return null if there are no messages
   */
  public IMSMessageInfo[] getMessagesForPerson( IMSPerson person, boolean hideSkipped )
  {
    synchronized( this )
    {
      int count = 0;
      IMSMessageInfo[] ninfos = null;
      try
      {
        List<IMSMessageInfo> ninfoList = null;
        List<IMSMessageInfo> skippedList = null;
        String userId = "";
        if( person != null )
        {
          userId = person.getUserId();
        }
        // Registration is checked first and may reach the server when the cached flag is false.
        // Then isEnrolled(userId) is checked, so a user who still has visible pending enrollments
        // gets no messages.
        boolean registered = notEmpty( userId ) && get().isDeviceRegistered( userId );
        if( registered && get().isEnrolled( userId ) )
        {
          // A cached array is reused, a cached empty one included, so the server is asked only
          // when nothing is cached for the user.
          IMSMessageInfo[] minfos = getMsgInfos( userId );
          count = minfos != null ? minfos.length : 0;
          if( minfos == null && notEmpty( userId ) )
          {
            synchronized( this )
            {
              start();
              try
              {
                // A failed fetch leaves minfos null; setMsgInfos then removes the user's entry, so
                // the next call fetches again.
                minfos = IMS.getMessagesForPerson( person );
              }
              catch( Exception ex )
              {
                count = 0;
              }
              count = minfos != null ? minfos.length : 0;
              end( "getMessagesForPerson", " (" + count + ") for user " + (person != null ? person.getUserId() : "") );
            }
          }
          if( minfos != null && minfos.length > 0 )
          {
            // skipped alerts go to the end of the list, or are left out
            for( IMSMessageInfo mi : minfos )
            {
              if( mi != null )
              {
                boolean skip = isAlertSkipped( mi.getMessageId() );
                if( skip )
                {
                  if( !hideSkipped )
                  {
                    if( skippedList == null )
                    {
                      skippedList = new ArrayList<>();
                    }
                    skippedList.add( mi );
                  }
                }
                else
                {
                  if( ninfoList == null )
                  {
                    ninfoList = new ArrayList<>();
                  }
                  ninfoList.add( mi );
                }
              }
            }
            // For example, infos A (skipped), B and C give B, C, A when hideSkipped is false, and
            // B, C when it is true.
            if( !hideSkipped && skippedList != null && skippedList.size() > 0 )
            {
              ninfos = addList( ninfoList, skippedList );
            }
            else
            {
              ninfos = fromList( ninfoList );
            }
          }
          else
          {
            ninfos = pack( minfos );
          }
          count = ninfos != null ? ninfos.length : 0;
          if( hideSkipped && skippedList != null )
          {
            count += skippedList.size();
          }
          // the unfiltered messages are cached
          setMsgInfos( userId, minfos );
        }
      }
      catch( Exception ex )
      {
        Working.get().setWorking( ex );
      }
      // An empty result, including zero messages from the server or every alert being skipped and
      // hidden, is returned as null rather than as an empty array.
      if( count <= 0 )
      {
        ninfos = null;
      }
      return ninfos;
    }
  }

  /**
   * Walks all entries instead of calling get, with the same outcome: the stored array, a fresh
   * empty array for a stored empty one, or null when userId is empty or has no entry.
   */
  public synchronized IMSMessageInfo[] getMsgInfos( String userId )
  {
    IMSMessageInfo[] result = null;
    if( msgInfos != null )
    {
      if( notEmpty( userId ) )
      {
        for( Map.Entry<String, IMSMessageInfo[]> entry : msgInfos.entrySet() )
        {
          if( userId.equals( entry.getKey() ) )
          {
            if( entry.getValue().length > 0 )
            {
              result = entry.getValue();
            }
            else
            {
              result = new IMSMessageInfo[0];
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * A null array removes the user's entry, which makes getMessagesForPerson fetch again later; an
   * empty array is kept as a cached empty result.
   */
  public synchronized void setMsgInfos( String userId, IMSMessageInfo[] newMsgInfos )
  {
    if( msgInfos == null )
    {
      msgInfos = new HashMap<>();
    }
    if( msgInfos != null )
    {
      if( newMsgInfos != null )
      {
        msgInfos.put( userId, newMsgInfos );
      }
      else
      {
        msgInfos.remove( userId );
      }
    }
  }

  /**
   * Asks the server every time, using the message id and the person's id; failures are passed to
   * Working and give null.
   */
  public IMSMessageInfo getMessageInfoFromId( String id, IMSPerson person )
  {
    IMSMessageInfo lastMsg = null;
    if( person != null && notEmpty( id ) )
    {
      try
      {
        start();
        lastMsg = IMS.getInfoFromId( id, person.getId() );
        end( "getMessageFromId", person.getUserId() );
      }
      catch( Exception ex )
      {
        Working.get().setWorking( ex );
      }
    }
    return lastMsg;
  }

  /**
   * Pulls the full message with IMS.pullMessage and does not cache it; a null info or person
   * returns null without a call.
   */
  public IMSMessage getMessageFromId( IMSMessageInfo msgInfo, IMSPerson person )
  {
    IMSMessage lastMsg = null;
    if( person != null && msgInfo != null )
    {
      try
      {
        start();
        lastMsg = IMS.pullMessage( msgInfo, person );
        end( "getMessageFromId", person.getUserId() );
      }
      catch( Exception ex )
      {
        Working.get().setWorking( ex );
      }
    }
    return lastMsg;
  }

  public IMS.ModalityType[] getModalityTypes()
  {
    return IMS.ModalityType.values();
  }

  /**
   * Enums compare by declaration order, so the sorted result follows values(). If values() were
   * empty, _toList would return null and so would this method.
   */
  public IMS.ModalityType[] getSortedModalityTypes()
  {
    IMS.ModalityType[] types = getModalityTypes();
    List<IMS.ModalityType> mtl = _toList( types );
    if( mtl != null )
    {
      Collections.sort( mtl );
    }
    return _fromList( mtl );
  }

  public IMS.ModalityType[] _fromList( List<IMS.ModalityType> mt )
  {
    IMS.ModalityType[] mts = null;
    if( mt != null )
    {
      mts = mt.toArray( new IMS.ModalityType[mt.size()] );
    }
    return mts;
  }

  /**
   * Returns null rather than an empty list when no non-null element is given.
   */
  public List<IMS.ModalityType> _toList( IMS.ModalityType[] mts )
  {
    List<IMS.ModalityType> mt = null;
    if( mts != null && mts.length > 0 )
    {
      for( IMS.ModalityType mi : mts )
      {
        if( mi != null )
        {
          if( mt == null )
          {
            mt = new ArrayList<>();
          }
          mt.add( mi );
        }
      }
    }
    return mt;
  }

  public String getGCMAppId()
  {
    return IMS.getGCMAppId();
  }

  /**
   * Fetches the person's message list from the server and pulls the message only if msgId appears
   * in it; otherwise, or on failure, the result is null. The msgInfos cache is neither read nor
   * updated here.
   */
  public IMSMessage getMessageForPerson( String msgId, IMSPerson person )
  {
    IMSMessage lastMsg = null;
    boolean useMessageInfo = false;
    if( !useMessageInfo )
    {
      try
      {
        start();
        IMSMessageInfo[] msgs = IMS.getMessagesForPerson( person );
        if( msgs != null )
        {
          for( IMSMessageInfo mi : msgs )
          {
            if( mi != null && msgId.equals( mi.getMessageId() ) )
            {
              lastMsg = IMS.getMessageFromId( msgId, person.getId() );
              break;
            }
          }
        }
        end( "getMessageFromId", person.getId() );
      }
      catch( Exception ex )
      {
        Working.get().setWorking( ex );
      }
    }
    return lastMsg;
  }

  public IMSServer getServer()
  {
    return IMS.getServer();
  }

  /**
   * Reads through getMessagesForUser with skipped alerts kept, which may fetch from the server,
   * and stores the list without the message. The stored array follows that filtered order, so
   * skipped alerts come last.
   */
  public synchronized void removeCachedMessage( String userId, String msgId ) throws IOException
  {
    if( notEmpty( userId ) && notEmpty( msgId ) )
    {
      IMSMessageInfo[] msgs = getMessagesForUser( userId, false );
      if( msgs != null && msgs.length > 0 )
      {
        List<IMSMessageInfo> msgInfos = new ArrayList<>( Arrays.asList( msgs ) );
        if( msgInfos != null && msgInfos.size() > 0 )
        {
          for( IMSMessageInfo msgInfo : msgInfos )
          {
            if( msgId.equals( msgInfo.getMessageId() ) )
            {
              msgInfos.remove( msgInfo );
              IMSMessageInfo[] newMsgInfos = msgInfos.toArray( new IMSMessageInfo[msgInfos != null ? msgInfos.size() : 0] );
              setMsgInfos( userId, newMsgInfos );
              // Leaving the loop right after remove is required, because continuing a for-each
              // over a list that was just changed throws ConcurrentModificationException.
              break;
            }
          }
        }
      }
    }
  }

  public boolean isEnrollmentHidden( String enrollId )
  {
    boolean cancelled = false;
    if( hiddenEnrollments != null )
    {
      List<String> enrollments = hiddenEnrollments.getStrings();
      if( enrollments != null && notEmpty( enrollId ) )
      {
        cancelled = enrollments.contains( enrollId );
      }
    }
    return cancelled;
  }

  /**
   * Rebuilds the list under the HIDDEN_ENROLLMENTS key when clearHiddenEnrollments has dropped it,
   * so a hide is never lost.
   */
  public void hideEnrollment( String enrollId )
  {
    if( hiddenEnrollments == null )
    {
      hiddenEnrollments = new PStrings( HIDDEN_ENROLLMENTS );
    }
    if( hiddenEnrollments != null )
    {
      hiddenEnrollments.addString( enrollId );
    }
  }

  /**
   * Unlike removeHiddenEnrollment, this recreates the list first, so it works even after
   * clearHiddenEnrollments.
   */
  public void showEnrollment( String enrollId )
  {
    if( hiddenEnrollments == null )
    {
      hiddenEnrollments = new PStrings( HIDDEN_ENROLLMENTS );
    }
    if( hiddenEnrollments != null )
    {
      hiddenEnrollments.removeString( enrollId );
    }
  }

  /**
   * Hides every pending enrollment whose capture type matches exactly; the returned id is "" in
   * every case.
   */
  public String hideCaptureType( String userId, String captureType )
  {
    String id = "";
    if( notEmpty( captureType ) )
    {
      try
      {
        IMSMessage[] msgs = getAllPendingEnrollments( userId );
        if( msgs != null && msgs.length > 0 )
        {
          for( IMSMessage msg : msgs )
          {
            if( captureType.equals( getCaptureType( msg ) ) )
            {
              hideEnrollment( getEnrollId( msg ) );
            }
          }
        }
      }
      catch( Exception ex )
      {
        IMSHelper.logError( ex );
      }
    }
    return id;
  }

  /**
   * Like skipEnrollments(userId, captureType), except that an empty captureType does nothing here
   * instead of matching every enrollment.
   */
  public String skipCaptureType( String userId, String captureType )
  {
    String id = "";
    if( notEmpty( captureType ) )
    {
      try
      {
        IMSMessage[] msgs = getAllPendingEnrollments( userId );
        if( msgs != null && msgs.length > 0 )
        {
          for( IMSMessage msg : msgs )
          {
            if( captureType.equals( getCaptureType( msg ) ) )
            {
              skipEnrollment( getEnrollId( msg ) );
            }
          }
        }
      }
      catch( Exception ex )
      {
        IMSHelper.logError( ex );
      }
    }
    return id;
  }

  /**
   * For palm, Alerts is given bio id 2 once for each matching enrollment before that enrollment is
   * unhidden. Skip marks are left as they are.
   */
  public String showCaptureType( String userId, String captureType )
  {
    String id = "";
    if( notEmpty( captureType ) )
    {
      try
      {
        IMSMessage[] msgs = getAllPendingEnrollments( userId );
        if( msgs != null && msgs.length > 0 )
        {
          for( IMSMessage msg : msgs )
          {
            if( captureType.equals( getCaptureType( msg ) ) )
            {
              if( isPalm( captureType ) )
              {
                Alerts.get().setBioId( userId, 2 );
              }
              showEnrollment( getEnrollId( msg ) );
            }
          }
        }
      }
      catch( Exception ex )
      {
        IMSHelper.logError( ex );
      }
    }
    return id;
  }

  public static boolean isPalm( String captureType )
  {
    return MODALITY_PALM.equals( captureType );
  }

  /**
   * Uses bioMatch, which returns false when either capture type is empty or null.
   */
  public static boolean isPalm( IMSMessage msg )
  {
    return bioMatch( MODALITY_PALM, getCaptureType( msg ) );
  }

  public static boolean bioMatch( String captureType1, String captureType2 )
  {
    return  notEmpty( captureType1 ) && notEmpty( captureType2 ) ? captureType1.equals( captureType2 ) : false;
  }

  /**
   * Does nothing while the hidden list is null, since no id can be hidden then.
   */
  public void removeHiddenEnrollment( String enrollId )
  {
    if( hiddenEnrollments != null )
    {
      hiddenEnrollments.removeString( enrollId );
    }
  }

  /**
   * removes the enrollment from the skipped ones
   */
  public void unSkipEnrollment( String enrollId )
  {
    if( skippedEnrollments != null )
    {
      skippedEnrollments.removeString( enrollId );
    }
  }

  /**
   * Sums the filtered count of every user Prefs lists; a user whose lookup fails adds 0.
   */
  public int getPendingEnrollmentCount( boolean hideSkipped )
  {
    int totalCount = 0;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String userId : users )
      {
        totalCount += getPendingEnrollmentCount( userId, hideSkipped );
      }
    }
    return totalCount;
  }

  public boolean hasUsers()
  {
    boolean has = false;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null && users.size() > 0 )
    {
      has = true;
    }
    return has;
  }

  /**
   * @return true if any of the users are registered
   */
  public boolean hasRegisteredUser()
  {
    // isDeviceRegistered may contact the server for each user not cached as registered, so this
    // can be slow with many users.
    boolean has = false;
    try
    {
      has = notEmpty( getRegisteredUser() );
    }
    catch( Exception ex )
    {
      IMSHelper.logError( ex );
    }
    return has;
  }

  /**
   * @return true if one of the users are unregistered
   */
  public boolean hasUnregisteredUser()
  {
    boolean has = false;
    try
    {
      has = notEmpty( getUnRegisteredUser() );
    }
    catch( Exception ex )
    {
      IMSHelper.logError( ex );
    }
    return has;
  }

  /**
   * Returns the first user, in Prefs order, that isDeviceRegistered reports as registered, or null
   * if there is none.
   */
  public String getRegisteredUser() throws IOException
  {
    String userId = null;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String user : users )
      {
        if( get().isDeviceRegistered( user ) )
        {
          userId = user;
          break;
        }
      }
    }
    return userId;
  }

  public String getUnRegisteredUser() throws IOException
  {
    String userId = null;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String user : users )
      {
        if( !get().isDeviceRegistered( user ) )
        {
          userId = user;
          break;
        }
      }
    }
    return userId;
  }

  /**
   * Picks a registered user with no visible pending enrollments. A user whose pending lookup fails
   * also counts as 0 pending, and so is returned as enrolled.
   */
  public String getEnrolledUser() throws IOException
  {
    String userId = null;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String user : users )
      {
        if( get().isDeviceRegistered( user ) && get().getPendingEnrollmentCount( user, true ) == 0 )
        {
          userId = user;
          break;
        }
      }
    }
    return userId;
  }

  /**
   * Picks a registered user with at least one pending enrollment that is not hidden, not skipped
   * and capturable.
   */
  public String getUnEnrolledUser()
  {
    String userId = null;
    List<String> users = Prefs.get() != null ? Prefs.get().getUsers() : null;
    if( users != null )
    {
      for( String user : users )
      {
        if( get().isDeviceRegistered( user ) && get().getPendingEnrollmentCount( user, true ) > 0 )
        {
          userId = user;
          break;
        }
      }
    }
    return userId;
  }

  /**
   * Counts only after hidden, uncapturable and, when hideSkipped is set, skipped enrollments are
   * filtered out; a null list or any failure gives 0.
   */
  public int getPendingEnrollmentCount( String userId, boolean hideSkipped )
  {
    int count = 0;
    try
    {
      IMSMessage[] pendings = getPendingEnrollments( userId, hideSkipped );
      if( pendings != null )
      {
        count = pendings.length;
      }
    }
    catch( Exception ignore )
    {

    }
    return count;
  }

  /**
   * @param userId
   * @return the cached pending enrollments of the user, pulled from the server if not cached yet
   */
  public synchronized IMSMessage[] getAllPendingEnrollments( String userId ) throws IOException
  {
    return getAllPendingEnrollments( userId, false );
  }

  /**
   * @param userId
   * @param refresh - if true the pending enrollments are always pulled from the server,
   *                otherwise only when they are not cached yet
   * @return
   */
  public synchronized IMSMessage[] getAllPendingEnrollments( String userId, boolean refresh ) throws IOException
  {
    // The cache is read before the empty-user check, but an empty id still throws whether or not
    // anything is cached.
    IMSMessage[] pendings = pendingEnrolls != null ? pendingEnrolls.get( userId ) : null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    if( refresh || pendings == null )
    {
      try
      {
        // This is checked even on refresh. A not-registered answer throws IOException before
        // anything is fetched, and the check itself may fetch and cache the person.
        if( !isDeviceRegistered( userId ) )
        {
          throw new IOException( "NOT_REGISTERED!" );
        }
        start();
        if( notEmpty( userId ) )
        {
          // the cached data of a user other than the current one is dropped first
          if( !isCurrentUser( userId ) )
          {
            // resetUser writes both registration prefs as false right after isDeviceRegistered set
            // them, so the next isDeviceRegistered for this user checks with the server again.
            resetUser( userId );
          }
          IMSPerson person = getPersonWithUserId( userId );
          if( person != null )
          {
            pendings = IMS.getPendingEnrollments( person );
          }
        }
        end( "getPendingEnrollments", " (" + ( pendings != null ? pendings.length : 0 ) + ") for user " + userId );
        // A null result, or no person, removes the cache entry so the next call fetches again. A
        // non-null result is stored filtered and reversed, but this call returns the unfiltered
        // array.
        setPendingEnrollments( userId, pendings );
      }
      catch( IOException ioex )
      {
        throw ioex;
      }
      catch( Exception ex )
      {
        // Failures other than IOException give null and leave the cache as it was.
        pendings = null;
      }
    }
    return pendings;
  }

  /**
   * When at least one palm enrollment is among the given ones, hidden and skip marks are cleared
   * on every palm enrollment, Alerts is given bio id 2 for the user, and the array is stored as
   * the user's pendings through setPendingEnrollments.
   */
  public void unhidePalm( String userId, IMSMessage[] enrollments )
  {
    if( enrollments != null )
    {
      if( countCaptureTypes( enrollments, Modality.palm, false ) >= 1 )
      {
        IMSMessage[] messages = enrollments;
        boolean unhideEnrollments = true;
        try
        {
          unSkipHideEnrollments( messages, MODALITY_PALM );
          if( unhideEnrollments && messages.length > 0 )
          {
            Alerts.get().setBioId( userId, 2 );
          }
          setPendingEnrollments( userId, messages );

        }
        catch( IOException ioe )
        {
          Working.get().setWorking( ioe );
        }
      }
    }
  }

  /**
   * Returns the same array it was given; only the hidden and skipped lists change. An empty
   * captureType applies to every enrollment.
   */
  public synchronized IMSMessage[] unSkipHideEnrollments( IMSMessage[] enrollments, String captureType ) throws IOException
  {
    if( enrollments != null )
    {
      ArrayList<IMSMessage> msgs = new ArrayList<>( Arrays.asList( enrollments ) );
      if( msgs != null && msgs.size() > 0 )
      {
        for( IMSMessage msg : msgs )
        {
          if( isEmpty( captureType ) || captureType.equals( getCaptureType( msg ) ) )
          {
            String enrollId = getEnrollId( msg );
            if( notEmpty( enrollId ) )
            {
              removeHiddenEnrollment( enrollId );
              unSkipEnrollment( enrollId );
            }
          }
        }
      }
    }
    return enrollments;
  }

  /**
   * skip this set of enrollments
   * @param enrollments
   * @param captureType - only enrollments of this capture type, all if empty
   * @return
   * @throws IOException
   */
  public synchronized IMSMessage[] skipEnrollments( IMSMessage[] enrollments, String captureType ) throws IOException
  {
    // The array is only iterated and is returned unchanged; the skips are recorded in
    // skippedEnrollments.
    if( enrollments != null )
    {
      ArrayList<IMSMessage> msgs = new ArrayList<>( Arrays.asList( enrollments ) );
      if( msgs != null && msgs.size() > 0 )
      {
        for( IMSMessage msg : msgs )
        {
          if( isEmpty( captureType ) || captureType.equals( getCaptureType( msg ) ) )
          {
            String enrollId = getEnrollId( msg );
            if( notEmpty( enrollId ) )
            {
              skipEnrollment( enrollId );
            }
          }
        }
      }
    }
    return enrollments;
  }

  /**
   * caches the supported pending enrollments of the user, null removes them
   *
   * @param userId
   * @param msgs
   */
  public synchronized void setPendingEnrollments( String userId, IMSMessage[] msgs )
  {
    if( pendingEnrolls == null )
    {
      pendingEnrolls = new HashMap<>();  // of (user, enrolledMsgs)
    }
    if( pendingEnrolls != null )
    {
      if( msgs == null )
      {
        pendingEnrolls.remove( userId );
      }
      else
      {
        // removeUnsupportedCaptureTypes also reverses the order, so each store through here flips
        // the order of the cached array.
        pendingEnrolls.put( userId, removeUnsupportedCaptureTypes( msgs ) );
      }
    }
  }

  public synchronized IMSMessage[] getPendingEnrollments( String userId, boolean hideSkipped ) throws IOException
  {
    List<IMSMessage> pes = null;
    final boolean hasUser = notEmpty( userId );
    if( !hasUser )
    {
      throw new IOException( "No user specified!" );
    }
    // This may fetch from the server. The result is null only when nothing could be loaded, while
    // an empty array means every pending enrollment was filtered out.
    IMSMessage[] pendings = getAllPendingEnrollments( userId );
    if( pendings != null )
    {
      pes = new ArrayList<>();
      int len = pendings.length;
      if( len > 0 )
      {
        // Walks backwards over the cached array, which was stored reversed, so after a single
        // store from the server this yields the server's order.
        for( int pos = len - 1; pos >= 0; pos-- )
        {
          IMSMessage pm = pendings[pos];
          String enrollId = getEnrollId( pm );
          // Capture support is checked again against MainActivity.get() on every call, even though
          // the cached array was filtered when it was stored.
          boolean canCaptureAllRequiredTypes = pm.canCaptureAllRequiredTypes( MainActivity.get() );
          Log.d( getClass().getSimpleName(), String.format( ".getPendingEnrollments(): Enrollment id %s, captureType %s / bioType %d, canCaptureAllRequiredTypes: %b",
                  enrollId, pm.getEnrollInfo().captureType, pm.getEnrollInfo().bioType, canCaptureAllRequiredTypes ) );
          if( canCaptureAllRequiredTypes )
          {
            // Hidden enrollments are always left out; skipped ones are left out only when
            // hideSkipped is true.
            if( !isEnrollmentHidden( enrollId ) && (!hideSkipped || !isEnrollmentSkipped( enrollId )) )
            {
              pes.add( pm );
            }
            else
            {
              Log.d( getClass().getSimpleName(), ".getPendingEnrollments(): hidden or skipped, not treating as pending!" );
            }
          }
        }
      }
    }
    return pes != null ? pes.toArray( new IMSMessage[pes.size()] ) : null;
  }

  /**
   * Keeps, in reverse order, the messages whose required types can all be captured as judged with
   * MainActivity.get(); a null input gives null.
   */
  public synchronized IMSMessage[] removeUnsupportedCaptureTypes(IMSMessage[] msgs)
  {
    List<IMSMessage> nmsgs = null;

    if( msgs != null )
    {
      nmsgs = new ArrayList<>();
      int len = msgs.length;
      if( len > 0 )
      {
        for( int pos = len - 1; pos >= 0; pos-- )
        {
          IMSMessage msg = msgs[pos];
          if( msg.canCaptureAllRequiredTypes( MainActivity.get() ) )
          {
            nmsgs.add( msg );
          }
        }
      }
    }
    return nmsgs != null ? nmsgs.toArray( new IMSMessage[nmsgs.size()] ) : null;
  }

  /**
   * Hides only the first pending enrollment with this bio type; others of the same type stay
   * visible, and the cached pendings themselves are not changed.
   */
  public synchronized void hidePendingEnrollment( String userId, int bioId ) throws IOException
  {
    IMSMessage[] enrollments = getAllPendingEnrollments( userId );
    if( enrollments != null && bioId > 0 )
    {
      ArrayList<IMSMessage> msgs = new ArrayList<>( Arrays.asList( enrollments ) );
      if( msgs != null && msgs.size() > 0 )
      {
        for( IMSMessage msg : msgs )
        {
          if( bioId == getBioId( msg ) )
          {
            SDK.get().hideEnrollment( getEnrollId( msg ) );
            break;
          }
        }
      }
    }
  }

  /**
   * Returns how many pending enrollments remain, or the unchanged count when enrollId is not
   * found; it returns 0 when nothing is loaded or enrollId is empty. The removed enrollment's
   * hidden and skip marks are cleared as well.
   */
  public synchronized int removePendingEnrollment( String userId, String enrollId ) throws IOException
  {
    int count = 0;
    IMSMessage[] enrollments = getAllPendingEnrollments( userId );
    if( enrollments != null && notEmpty( enrollId ) )
    {
      ArrayList<IMSMessage> msgs = new ArrayList<>( Arrays.asList( enrollments ) );
      if( msgs != null && msgs.size() > 0 )
      {
        for( IMSMessage msg : msgs )
        {
          if( enrollId.equals( getEnrollId( msg ) ) )
          {
            // The break right after remove prevents a ConcurrentModificationException from the
            // for-each over the list just changed.
            msgs.remove( msg );
            IMSMessage[] enrollmentsNew = msgs.toArray( new IMSMessage[msgs.size()] );
            setPendingEnrollments( userId, enrollmentsNew );
            removeHiddenEnrollment( enrollId );
            unSkipEnrollment( enrollId );
            break;
          }
        }
        count = msgs.size();
      }
    }
    return count;
  }

  /**
   * Does nothing while another render is marked as running or the network is down. The rendering
   * flag is set before the message checks, so it is set even when the message turns out null or
   * uncapturable, and this method does not reset it.
   */
  public void renderMessage( String comp, IMSMessage msg, Activity homeContext, IMSResponseListener listener, boolean isMsg ) throws IMSMessage.UnsupportedCaptureTypeException
  {
    Log.d( getClass().getSimpleName(), String.format( "(template).renderMessage(comp: %s, msg.template: %s, isMsg: %b", comp, msg.getTemplate(), isMsg ) );
    try
    {
      if( !ActivityHelper.isRendering() )
      {
        if( Working.get().isNetworkAvailable( false ) )
        {
          ActivityHelper.setRendering( true );
          ActivityHelper.setRenderingMsg( isMsg );
          if( msg != null )
          {
            Set<String> set = msg.getRequiredTypes( true );
            if( set != null )
            {
              // The required types are added to comp only for the timing label passed to end().
              comp = comp + " " + set.toString();
            }
            if( msg.canCaptureAllRequiredTypes( homeContext ) )
            {
              if( alertPressedTime != null )
              {
                end( comp, alertPressedTime, "Calling Render Msg" );
                alertPressedTime = null;
              }
              else
              {
                end( comp, "Calling Render Msg" );
              }
              // When no listener is given, MainActivity receives the IMS response callbacks
              // instead.
              IMS.renderMessage( msg, homeContext, listener != null ? listener : MainActivity.get() );
            }
            else
            {
              IMSHelper.logError( "Unsupported capture types detectred! " + comp );
            }
          }
          else
          {
            IMSHelper.logError( "No message to render!" );
          }
        }
      }
      // Clears the working state on every path without an exception, including when rendering was
      // skipped.
      Working.get().setWorking( false );
    }
    catch( Exception ex )
    {
      Working.get().setWorking( ex );
      ToastHelper.get().show( ex );
    }
  }

  /**
   * Loads the person and asks IMS for pending enrollments, but the result is not stored; failures
   * are only logged.
   */
  private void populatePersonTenantEnrollmentData( String userId )
  {
    IMSPerson person = null;
    try
    {
      person = getPersonWithUserId( userId );
      if( person != null )
      {
        IMS.getPendingEnrollments( person );
      }
    }
    catch( IMSMessage.IMSParseException | IMSServerException | IOException ex )
    {
      Log.e( getClass().getSimpleName(), ".populatePersonTenantEnrollmentData() failed: " + ex.getMessage(), ex );
    }
  }

  /**
   * Fetches the person's tenant data by person id and only logs it; lastTenantData is not updated.
   */
  private void populatePersonTenantEnrollmentData(String userId, IMSPerson person) throws IMSServerException, IOException
  {
    IMSPerson personTenantData = IMS.getPersonTenantData(person.id, IMS.getServer());
    Log.d(getClass().getSimpleName(), ".populatePersonTenantEnrollmentData(): getPersonTenantData for " + userId + ", person ID is: " + person.id + ", personTenantData is: " + CheckDeviceRegistration.objectToString(personTenantData));
  }

  /**
   * The face, palm and pin names match their capture type strings, while voice stands for the
   * passphrase capture type in matchBioType and getCaptureType(Modality).
   */
  public static enum Modality
  {
    face,
    palm,
    voice,
    pin,
  }
}
