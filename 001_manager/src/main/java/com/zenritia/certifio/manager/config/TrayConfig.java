/*
 * Spring configuration that puts an icon with a popup menu in the system tray after the bean is
 * built, and tears down the API and windows at shutdown. postConstruct checks tray support, then
 * on the AWT event thread creates the icon and menu: help, update check, about, an instance-ID
 * item only when the port differs from the default, restart and exit. Menu actions open the help
 * URL, show the update dialog, create the About and instance-ID windows on first use and reuse
 * them, restart through RestartEndpoint on a separate thread, or exit. cleanUp shuts the API down
 * first, then disposes every frame and removes the icon on the event thread.
 */
package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.services.Language;
import com.zenritia.certifio.manager.services.VersionService;
import com.zenritia.certifio.manager.utils.SystemTraySupportedCondition;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.ApiConfiguration;
import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.restart.RestartEndpoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TrayConfig {
  private static Logger logger = LoggerFactory.getLogger(TrayConfig.class);

  /**
   * Source of the icon stream, name, version and both ports used by the menu and windows.
   */
  private final ApplicationProperties props;
  private final RestartEndpoint restartEndpoint;
  /**
   * Set by the task queued in postConstruct and removed again in cleanUp; stays null when the tray
   * is unsupported or setup failed.
   */
  private TrayIcon trayIcon;
  /**
   * Both ports are read once at construction and passed to the instance-ID window, which derives
   * the current ID from their difference.
   */
  private final int defaultPort;
  private final int port;
  /**
   * Both windows are created on first use and kept, so later menu clicks show the same instance
   * again.
   */
  private JFrame aboutPanel;
  private JFrame changeInstanceIdPanel;

  @Autowired
  private Language language;

  @Autowired
  private VersionService versionService;

  /**
   * @param anApplicationProperties props
   * @param aRestartEndpoint restart endpoint created by Spring
   */
  @Autowired
  public TrayConfig(final ApplicationProperties anApplicationProperties,
                    final RestartEndpoint aRestartEndpoint) {
    this.props = anApplicationProperties;
    this.restartEndpoint = aRestartEndpoint;
    this.defaultPort = this.props.getDefaultPort();
    this.port = this.props.getPort();
  }

  /**
   * postConstruct.
   */
  @PostConstruct
  public void postConstruct() {
    // Returning here queues no task, so no icon or menu is ever created and trayIcon stays null.
    if (!SystemTray.isSupported()) {
      logger.warn("SystemTray is not supported.");
      return;
    }

    // The AWT objects are built on the event dispatch thread; postConstruct returns before the
    // icon appears.
    EventQueue.invokeLater(
      () -> {
        final  SystemTray tray = SystemTray.getSystemTray();

        // Any failure in this block, including reading the icon image, only logs a warning and
        // leaves the application without a tray icon.
        try {
          this.trayIcon = trayIcon();
          final PopupMenu popup = new PopupMenu();
          popup.add(createHelpMenuItem());
          popup.add(createCheckUpdateMenuItem());
          popup.add(createAboutMenuItem());

          // The ID item appears only when port minus default port, the instance ID, is not zero.
          if (this.props.getPort() != this.props.getDefaultPort()) {
            popup.addSeparator();
            popup.add(createChangeInstanceIdMenuItem());
          }
          popup.addSeparator();
          popup.add(createRestartMenuItem());
          popup.add(createExitMenuItem());

          this.trayIcon.setPopupMenu(popup);
          tray.add(this.trayIcon);
        } catch (Exception e) {
          logger.warn("SystemTray threw error: {}. Disabling SystemTray.", e.getMessage());
        }
      });
  }

  /**
   * preDestroy.
   */
  @PreDestroy
  public void cleanUp() {
    try {
      // The API configuration is destroyed before the initializer shuts down; an
      // APIInitializationException is only logged, so window cleanup below still runs.
      ApiConfiguration.INSTANCE.destroy();
      ApiInitializer.INSTANCE.shutdown();
    } catch (APIInitializationException e) {
      logger.warn("An error occured during uninitializing API");
    }

    EventQueue.invokeLater(
      () -> {
          try {
            // Disposes every open frame, including the About and instance-ID windows kept in the
            // fields.
            for (Frame frame : Frame.getFrames()) {
              frame.dispose();
            }
            // Runs even when postConstruct added no icon; SystemTray ignores a null icon, and an
            // unsupported tray ends up in the catch below.
            SystemTray.getSystemTray().remove(this.trayIcon);
          } catch (final Exception e) {
             logger.warn("An error occurred while removing the tray icon: {}", e.getMessage());
          }
      });
  }

  @Bean
  @Conditional(SystemTraySupportedCondition.class)
  public TrayIcon trayIcon() throws Exception {
    // Reads the image from the stream the properties return and labels the icon with the
    // application name as its tooltip.
    return new TrayIcon(ImageIO.read(this.props.getIcon()), this.props.getName());
  }

  private MenuItem createHelpMenuItem() {
    final String title = this.language.getI18nText("menu.help.title");
    final String helpUrl = this.language.getI18nText("menu.help.url");
    final MenuItem helpItem = new MenuItem(title);
    // The help URL is opened in the default browser only where Desktop is supported; otherwise the
    // click does nothing.
    helpItem.addActionListener((ActionEvent ae) -> {
      if (Desktop.isDesktopSupported()) {
        try {
          Desktop.getDesktop().browse(new URI(helpUrl));
        } catch (Exception ex) {
          // Rethrows a failure to parse or open the URL unchecked on the event thread.
          throw new IllegalStateException(ex);
        }
      }
    });
    return helpItem;
  }

  private MenuItem createAboutMenuItem() {
    final String title = this.language.getI18nText("menu.about.title");
    final MenuItem aboutItem = new MenuItem(title);
    aboutItem.addActionListener((ActionEvent ae) -> {
      try {
        // The constructor already shows a new panel; the setVisible call below brings a reused one
        // back.
        if (this.aboutPanel == null) {
          this.aboutPanel = new AboutPanel(this.props.getIcon(), this.props.getVersion(), this.language.getLang());
        }
        this.aboutPanel.setVisible(true);
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
    });
    return aboutItem;
  }

  private MenuItem createRestartMenuItem() {
    final String title = this.language.getI18nText("menu.restart.title");
    final MenuItem restartItem = new MenuItem(title);
    restartItem.addActionListener( (ActionEvent ae) -> {
        // Restarts on a non-daemon thread, so the menu's event thread is not blocked and the JVM
        // does not exit while the restart runs.
        Thread restartThread = new Thread(
          this.restartEndpoint::restart
        );
        restartThread.setDaemon(false);
        restartThread.start();
      });
    return restartItem;
  }

  private MenuItem createExitMenuItem() {
    final String title = this.language.getI18nText("menu.exit.title");
    final MenuItem exitItem = new MenuItem(title);
    exitItem.addActionListener((ActionEvent ae) ->
      System.exit(0));
    return exitItem;
  }

  private MenuItem createChangeInstanceIdMenuItem() {
    final String title = this.language.getI18nText("menu.change.instance.id.title");
    final MenuItem changeInstanceIdItem = new MenuItem(title);
    changeInstanceIdItem.addActionListener((ActionEvent ae) -> {
        try {
          // The panel disposes itself on close or apply, but the same object is shown again on
          // later clicks.
          if (this.changeInstanceIdPanel == null) {
            this.changeInstanceIdPanel = new ChangeInstanceIdPanel(this.props.getIcon(), this.language.getLang(), this.defaultPort, this.port, this.restartEndpoint);
          }
          this.changeInstanceIdPanel.setVisible(true);
        } catch (IOException ex) {
          throw new IllegalStateException(ex);
        }
      });
    return changeInstanceIdItem;
  }

  private MenuItem createCheckUpdateMenuItem() {
    final String title = this.language.getI18nText("menu.check.update.title");
    final MenuItem checkUpdateItem = new MenuItem(title);
    checkUpdateItem.addActionListener((ActionEvent ae) ->
      this.versionService.showUpdateDialog(true));
    return checkUpdateItem;
  }
}
