/*
 * Exercises the manager's desktop side: the update dialog shown at start, the tray menu and the
 * instance ID window. The tests run in the order set by @Order. Each test finds its windows by
 * polling the AWT and JavaFX window lists and acts on them on their own UI threads: Swing through
 * invokeAndWait and JavaFX through fx. Results are checked in the properties files under config
 * and in calls on the mocked restart endpoint.
 */
package com.zenritia.certifio.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.zenritia.certifio.manager.config.ApplicationProperties;
import com.zenritia.certifio.manager.config.ChangeInstanceIdPanel;
import com.zenritia.certifio.manager.services.VersionService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The manager's desktop jobs (needs a display with a tray host, e.g. Xvfb and trayer): the update
 * check at start and its dialog, and the tray menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerDesktopTest extends ManagerTestBase {

    @Autowired
    VersionService versionService;

    @Autowired
    ApplicationStartup startup;

    @Autowired
    ApplicationProperties props;

    @Test
    @Order(1)
    void updateDialogAtStartRemindsLaterOrStopsWarning() throws Exception {
        Path conf = Path.of("config/application.properties");
        // The dialog at start shows its two buttons. Remind later stores today's date as the last
        // update warning in the config file.
        click(versionStage(true), "#remindLater");
        assertEquals(LocalDate.now().toString(), load(conf).getProperty("certifiomanager.last.update.warning"));

        // The dialog is then opened again by hand, and Do not warn stores the offered version as
        // the one to skip.
        versionService.showUpdateDialog(false);
        click(versionStage(true), "#doNotWarn");
        assertEquals("9.9.9", load(conf).getProperty("cfm.skip.version"));

        // After "Do not warn", an update check at start without a latest version (none given) goes on
        SERVER.setVersions(null, null);
        // With no versions from the server, running start-up again must not throw. The finally
        // block restores the versions, so the tray test still sees 9.9.9.
        try {
            startup.onApplicationEvent(null);
        } finally {
            SERVER.setVersions("9.9.9", "9.9.9");
        }
    }

    @Test
    @Order(2)
    void trayMenuActions() throws Exception {
        // Restart calls are counted from zero here, so the two verifications below count one call
        // for Restart and a second one for the instance ID change.
        clearInvocations(restartEndpoint);
        TrayIcon icon = null;
        // The tray icon may not exist yet, so the loop polls up to 100 times, 100 ms apart, before
        // failing.
        for (int i = 0; i < 100 && icon == null; i++) {
            TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
            icon = icons.length > 0 ? icons[0] : null;
            Thread.sleep(100);
        }
        assertNotNull(icon, "no tray icon");
        PopupMenu menu = icon.getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).getLabel());
        }
        // The exact labels and their order, separators included, are part of the check.
        assertEquals(List.of("Help", "Check for updates", "About", "-", "Change instance ID", "-", "Restart", "Exit"), labels);

        choose(menu, "About");
        assertTrue(frame("About CertifiO Manager").isShowing());

        choose(menu, "Check for updates");
        // Opened from the menu, the version dialog shows no buttons. Its Text nodes must include
        // the product name and both version strings.
        Stage updates = versionStage(false);
        List<String> texts = fx(() -> updates.getScene().getRoot().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Text).map(n -> ((Text) n).getText()).collect(Collectors.toList()));
        assertTrue(texts.containsAll(List.of("CertifiO Manager", "1.0.0", "9.9.9")), texts.toString());
        // The dialog is closed on the JavaFX thread, so later lookups don't find it.
        fx(() -> {
            updates.close();
            return null;
        });

        choose(menu, "Restart");
        // verify waits up to 5 seconds for the restart call.
        verify(restartEndpoint, timeout(5000).times(1)).restart();

        choose(menu, "Change instance ID");
        Frame panel = frame("ID Configuration");
        SwingUtilities.invokeAndWait(() -> {
            // Choosing ID 2 and pressing Apply writes CFM_ID to ext.properties and asks for a
            // restart, the second one counted in this test.
            find(panel, JComboBox.class, c -> true).setSelectedItem(2);
            find(panel, JButton.class, b -> "Apply".equals(b.getText())).doClick();
        });
        assertEquals("2", load(Path.of("config/ext.properties")).getProperty("CFM_ID"));
        verify(restartEndpoint, timeout(5000).times(2)).restart();
    }

    @Test
    @Order(3)
    void instanceIdWindowOnTheDefaultPortShowsItsPreselectedIdAsAChange() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The window is built on the Swing thread with the default port as both port
                // arguments. An IOException is rethrown unchecked so that the test fails.
                new ChangeInstanceIdPanel(props.getIcon(), "en", props.getDefaultPort(), props.getDefaultPort(), restartEndpoint);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Frame panel = frame("ID Configuration");
        // ID 0 is not offered, so the ID 1 shown is a change: the button applies it, it is no OK
        assertEquals("Apply", find(panel, JButton.class, b -> !b.getText().isEmpty()).getText());
        // The window is disposed afterwards, so later frame lookups don't match its title.
        SwingUtilities.invokeAndWait(panel::dispose);
    }

    /**
     * Fires every action listener of each item with this label on the Swing thread, as a click on
     * the tray menu would.
     */
    private static void choose(final PopupMenu aMenu, final String aLabel) throws Exception {
        for (int i = 0; i < aMenu.getItemCount(); i++) {
            MenuItem item = aMenu.getItem(i);
            if (aLabel.equals(item.getLabel())) {
                SwingUtilities.invokeAndWait(() -> {
                    for (ActionListener l : item.getActionListeners()) {
                        l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
                    }
                });
            }
        }
    }

    /**
     * Waits up to about 10 seconds for a showing frame with exactly this title, and fails
     * otherwise.
     */
    private static Frame frame(final String aTitle) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && aTitle.equals(f.getTitle())) {
                    return f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + aTitle);
    }

    /**
     * Depth-first search for the first component of the given type that passes the test. A
     * component that does not match is searched inside when it is a container.
     */
    private static <T> T find(final Container aContainer, final Class<T> aType, final Predicate<T> aTest) {
        for (Component c : aContainer.getComponents()) {
            if (aType.isInstance(c) && aTest.test(aType.cast(c))) {
                return aType.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, aType, aTest) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The version dialog on screen, with or without its Remind later / Do not warn buttons.
     */
    private static Stage versionStage(final boolean withButtons) throws Exception {
        // The dialog is chosen by the visibility of its #remindLater node: visible at start,
        // hidden when opened from the menu. Polls 200 times, 100 ms apart.
        for (int i = 0; i < 200; i++) {
            Stage stage = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null)
                    .map(w -> (Stage) w).filter(s -> s.getScene().lookup("#remindLater") != null
                            && s.getScene().lookup("#remindLater").isVisible() == withButtons).findFirst().orElse(null));
            if (stage != null) {
                return stage;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no version dialog");
    }

    private static void click(final Stage aStage, final String anId) throws Exception {
        // Fires the button found by its CSS id on the JavaFX thread and waits for it to finish.
        fx(() -> {
            ((Button) aStage.getScene().lookup(anId)).fire();
            return null;
        });
    }

    /**
     * Runs the call on the JavaFX application thread, where scene nodes must be read and changed,
     * and waits up to 10 seconds for the result.
     */
    private static <T> T fx(final Callable<T> aCall) throws Exception {
        FutureTask<T> task = new FutureTask<>(aCall);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static Properties load(final Path aFile) throws Exception {
        // The file is read fresh on each call, so values just written by the dialogs are seen.
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(aFile)) {
            p.load(r);
        }
        return p;
    }
}
