package com.zenritia.certifio.manager.utils.ui;

import com.zenritia.certifio.manager.config.ApplicationProperties;

import java.util.concurrent.CountDownLatch;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Spring component to interact with JavaFX.
 * Each java code that needs to interact with the JavaFX must therefore go through this component
 */
@Component
@Order(0)
public class GUIComponent {
    /**
     * Must be constructed before any alert or window is requested; Order 0 puts it first among
     * ordered components.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIComponent.class);

    private final GUIApplication guiApplication = new GUIApplication();
    /**
     * Counted down once when JavaFX is ready; every later await then returns at once.
     */
    private final CountDownLatch guiApplicationReadySignal = new CountDownLatch(1);

    @Autowired
    private ApplicationProperties applicationProperties;

    @PostConstruct
    public void init() {
        // Icon and signal are set before the thread starts so start can read them.
        GUIApplication.setIcon(applicationProperties.getTrayIcon());
        GUIApplication.setReadySignal(guiApplicationReadySignal);
        final Thread guiThread = new Thread(guiApplication);
        guiThread.start();
    }

    /**
     * Show an alert. The code is running on JavaFX thread. Wait for the javafx application to be ready
     *
     * @param anAlert the alert to display
     */
    public void showAlert(final CFMAlert anAlert) {
        // Wait for the javafxapplication to be ready. The java alert must be done in the JavaFX application thread
        waitIsReady();
        anAlert.show();
    }

    /**
     * Display a javafx window. The code is running on JavaFX thread. Wait for the javafx application to be ready
     *
     * @param anElement the UI element to display
     */
    public void showWindow(final UIElement<?> anElement) {
        // Wait for the javafxapplication to be ready. The java alert must be done in the JavaFX application thread
        waitIsReady();
        anElement.show();
    }

    /**
     * Blocks the calling thread, so it must never be called from the JavaFX application thread or
     * it will wait forever.
     */
    private void waitIsReady() {
        // Wait for the javafxapplication to be ready. The java alert must be done in the JavaFX application thread
        try {
            guiApplicationReadySignal.await();
        } catch (InterruptedException e) {
            LOGGER.error("An error occured while waiting for the javafx application to start", e);
            // Restores the interrupt flag; the element is still shown afterwards even though
            // JavaFX may not be ready.
            Thread.currentThread().interrupt();
        }
    }
}
