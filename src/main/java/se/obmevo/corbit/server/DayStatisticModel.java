/*
 * Model for one day's statistics, stored as properties. It holds a date string and a list of
 * session statistics that are kept in the order they were added. getLastSession returns the most
 * recently added session.
 */
package se.obmevo.corbit.server;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.ALModel;

/**
 * 
 * Contains statistics over one day with the Corbit server. 
 */
public class DayStatisticModel extends ALModel {
  private static final long serialVersionUID = 1L;
  
  /** @see #getDate() */
  public static final String PROP_DATE         = "date";
  
  /** @see #getSessions() */
  public static final String PROP_SESSION_LIST = "sessionList";
  
  
  public DayStatisticModel(String strDate) {
    setProperty(PROP_DATE, strDate);
  }
  

  /**
   * getSessions hands back a new empty list when none is stored yet. Setting the property again
   * makes sure the first added session is actually kept.
   */
  public void addSession(SessionStatisticModel mod) {
    List<SessionStatisticModel> sessions = getSessions();
    sessions.add(mod);
    
    setProperty(PROP_SESSION_LIST, sessions);
  }
  

  public String getDate() {
    return (String) getProperty(PROP_DATE, "");
  }
  
  
  /**
   * Returns null when no session has been added.
   */
  public SessionStatisticModel getLastSession() {
    return getSessions().size() < 1 ? null : getSessions().get(getSessions().size() - 1);
  }
  
  
  public List<SessionStatisticModel> getSessions() {
    return (List<SessionStatisticModel>) getProperty(PROP_SESSION_LIST, new ArrayList<SessionStatisticModel>());
  }
}
