package com.meldevik.util;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.LoginManager;
import com.meldevik.data.PingManager;
import com.meldevik.serverconnection.HttpConnectionFactory;
import com.meldevik.serverconnection.IConnection;
import com.meldevik.serverconnection.IConnectionCallbacks;
import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

public class AutoFactory implements IConnectionFactory
{
  private static final Logger logger =
    Logger.getLogger(AutoFactory.class.getName());

  private enum Status
  {
    /** We're currently using TCP/IP. */
    TCP_IP,
    /** Next attempt will try TCP/IP, then fall back to HTTPS. */
    Neutral,
    /** We're currently using HTTPS. */
    HTTPS,
  }

  /**
   * Reflects where we're at right now in the auto-detect state machine.
   * @see #createConnection
   */
  private Status status = Status.Neutral;

  /**
   * If the most recent attempt preferred TCP/IP to HTTPS,
   * then this will be true.
   * @see #status
   */
  private volatile boolean useTcpIp = true;

  /** If this is true, then createConnection() chooses the connection type automatically. */
  private volatile boolean auto = true;

  /**
   * This object will be used to build a TCP/IP connection.
   * The system properties meldevik.server.host and meldevik.server.port
   * override the address.
   * @see #useTcpIp
   */
  private final IConnectionFactory tcpIpFactory =
    new TcpIpConnectionFactory
      ( new InetSocketAddress
         ( System.getProperty("meldevik.server.host", "server.example"),
           Integer.getInteger("meldevik.server.port", 443)));

  /**
   * This object will be used to build an HTTPS connection.
   * The system property meldevik.server.url overrides the URL.
   * @see #useTcpIp
   */
  private final IConnectionFactory httpsFactory =
    new HttpConnectionFactory
      ( System.getProperty("meldevik.server.url", "https://proxy.example/ReadSSL.php"));

  private static AutoFactory instance;

  private final ConnectionMaster connectionMaster;

  /**
   * Creates the single AutoFactory.
   *
   * After the user chooses to change sockets type, this will need
   * to reset the connection and restart the socket creation process.
   *
   * @param connectionMaster needed for restarting the socket creation process.
   * @return An implementation of the IConnectionFactory which will
   * use a TCP/IP connection or an HTTPS connection, as appropriate.
   */
  public static AutoFactory initialize
    ( final ConnectionMaster connectionMaster)
  {
    // This is checked only when assertions are enabled; otherwise a second call replaces the
    // instance.
    assert (null == instance);
    instance = new AutoFactory(connectionMaster);
    return instance;
  }

  /**
   * {@link UserPreferences} will call this any time
   * user preferences have changed.
   */
  public static void userPreferencesChanged()
  {
    // Calls made before initialize() are ignored.
    if (null != instance)
      instance.loadFromUserPreferences();
  }

  private void loadFromUserPreferences()
  {
    // With auto on, setTcpIp() leaves status at TCP_IP, so the next createConnection() tries
    // TCP/IP first. Passing false keeps the values just read from being written back to
    // preferences.
    auto = UserPreferences.getValue("AUTO_DETECT", true);
    // With auto detect off, follow the connection type chosen on the menu.
    if (auto)
      setTcpIp(false);
    else if (UserPreferences.getValue("CONNECTION_IS_TCPIP", true))
      setTcpIp(false);
    else
      setHttps(false);
  }

  /**
   * A successful ping over TCP/IP marks TCP/IP as working.
   * @param connectionMaster As one might expect, this is the source
   * of all our data.
   */
  private AutoFactory
    ( final ConnectionMaster connectionMaster)
  {
    this.connectionMaster = connectionMaster;
    connectionMaster.getPingManager().addPingCallback
      ( new PingManager.PingCallback()
        {
          @Override
          public void onPingUpdate(Long pingTime)
          {
            // Only pings that arrive while the TCP/IP factory was the last one used promote the
            // state. Nothing here ever marks HTTPS as confirmed.
            if (lastFactoryUsed == tcpIpFactory)
              status = Status.TCP_IP;
          }
        });
    loadFromUserPreferences();
  }
  
  private IConnectionFactory lastFactoryUsed;

  @Override
  public
  IConnection createConnection
    ( IConnectionCallbacks connectionCallbacks)
  {
    // Auto mode cycle: from Neutral a call tries TCP/IP and moves to HTTPS. A ping over TCP/IP
    // lifts it to TCP_IP; otherwise the next call uses HTTPS and returns to Neutral. Without pings
    // the attempts alternate TCP/IP, HTTPS, TCP/IP. After a working TCP/IP link drops, TCP/IP gets
    // two tries before HTTPS.
    if (auto)
    {
      // The state machine doesn't move forward automatically.
      // We need to advance to the next state here.  But we should
      // be specific about the way we advance, based on which
      // connection we believe we're in right now.
      switch (status)
      {
        case TCP_IP:
          useTcpIp = true;
          status = Status.Neutral;
          break;
        case Neutral:
          useTcpIp = true;
          status = Status.HTTPS;
          break;
        case HTTPS:
          useTcpIp = false;
          status = Status.Neutral;
          break;
      }
      logger.info
        ( "Automatically choosing "
        + (useTcpIp ? "TCP/IP" : "HTTPS"));
    }
    // With auto off, useTcpIp keeps whatever setTcpIp() or setHttps() last chose, and status is
    // not consulted. Recording the factory lets the ping callback tell which transport answered.
    lastFactoryUsed = useTcpIp ? tcpIpFactory : httpsFactory;
    return lastFactoryUsed
      .createConnection
        ( connectionCallbacks);
  }

  @Override
  public boolean usesHTTP()
  {
    return true;
  }

  @Override
  public boolean usesSocks()
  {
    return true;
  }

  public void setTcpIp(final boolean updateUserPreferences)
  {
    // status is set even when the transport is unchanged. Preferences and the hard reset are
    // touched only on an actual change, and the reset happens only when this factory is the one in
    // use.
    status = Status.TCP_IP;
    if (!useTcpIp)
    {
      useTcpIp = true;
      if (updateUserPreferences)
        UserPreferences.setValue("CONNECTION_IS_TCPIP", true, true);
      if ((connectionMaster.getConnectionBase().getConnectionFactory()
        == this))
        connectionMaster.getLoginManager().hardReset();
    }
  }

  public void setHttps(final boolean updateUserPreferences)
  {
    // Mirror of setTcpIp().
    status = Status.HTTPS;
    if (useTcpIp)
    {
      useTcpIp = false;
      if (updateUserPreferences)
        UserPreferences.setValue("CONNECTION_IS_TCPIP", false, true);
      if ((connectionMaster.getConnectionBase().getConnectionFactory()
        == this))
        connectionMaster.getLoginManager().hardReset();
    }
  }

  public void setAuto(final boolean newValue)
  {
    // This takes effect at the next createConnection(); the current connection is left alone.
    auto = newValue;
    UserPreferences.setValue("AUTO_DETECT", auto, true);
  }

  /**
   * Builds the "Connection" menu: a reset item, the TCP/IP and HTTPS
   * choices, and the auto-detect option.
   * @return The "Connection" menu item, disabled if this class has
   * not been initialized yet.
   */
  public static JMenuItem getConnectionMenuItem()
  {
    final JMenu result = new JMenu("Connection");
    // A menu built before initialize() stays disabled; nothing enables it later.
    if (null == instance)
      // Not initialized yet.
      result.setEnabled(false);
    else
    {
      // Put the reset item first in the menu.
      final JMenuItem resetConnection =
        new JMenuItem("Reset Connection");
      resetConnection.addActionListener
        ( new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              // Listeners use the static instance, which is non-null here because they are only
              // added after the null check.
              instance.connectionMaster
                .getLoginManager()
                  .hardReset();
              if (instance.auto)
                UserPreferences.setValue("CONNECTION_IS_TCPIP", true, true);
            }
          });
      result.add(resetConnection);
      result.addSeparator();
      final JRadioButtonMenuItem tcpIp =
        new JRadioButtonMenuItem("TCP/IP");
      final JRadioButtonMenuItem https =
        new JRadioButtonMenuItem("HTTPS");
      final JCheckBoxMenuItem auto =
        new JCheckBoxMenuItem("Auto-detect");
      result.add(tcpIp);
      result.add(https);
      result.add(auto);
      // The menu is built once, so its items are refreshed every time the popup opens.
      result.getPopupMenu().addPopupMenuListener
        ( new PopupMenuListener()
          {
            @Override
            public void
            popupMenuWillBecomeVisible
              ( final PopupMenuEvent e)
            {
              // Refresh the menu items from the current state.
              final boolean useTcpIp = instance.useTcpIp;
              tcpIp.setSelected(useTcpIp);
              https.setSelected(!useTcpIp);
              auto.setSelected(instance.auto);
              final LoginManager.AccountStatus status =
                instance.connectionMaster.getLoginManager()
                  .getAccountStatus();
              // A null status is labelled as a plain reset, the same as Good.
              if (   (null == status)
                  || (LoginManager.AccountStatus.Good == status))
                resetConnection.setText("Reset Connection");
              else if( LoginManager.AccountStatus.AnotherUser == status){
            	  resetConnection.setText("Reconnect (Logged in from another computer.)");
              } else
                resetConnection.setText
                  ( "Reset Connection ("
                  + LoginManager.AccountStatusHelper.english(status)
                  + ')');
            }

            @Override
            public void
            popupMenuWillBecomeInvisible
              ( final PopupMenuEvent e)
            {
              
            }

            @Override
            public void
            popupMenuCanceled
              ( final PopupMenuEvent e)
            {
              
            }
          });
      tcpIp.addActionListener
        ( new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              instance.setTcpIp(true);
            }
          });
      https.addActionListener
        ( new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              instance.setHttps(true);
            }
          });
      auto.addActionListener
        ( new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              instance.setAuto(auto.isSelected());
            }
          });
    }
    return result;
  }
}
