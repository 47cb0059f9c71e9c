package com.zenritia.certifio.manager.utils.ui;

/**
 * JavaFX generic component.
 * This code is running in JavaFX thread and initiated in the java code
 * This type is closed to the alert interface, except that the result is not managed (does not exists)
 *
 * @param <T> the type of the UI element
 */
public interface UIElement<T> {
    /**
     * Set up the UI element. Must be done in the JavaFX Application Thread
     * @return the UI element (JavaFx stage etc.)
     */
    T init();

    /**
     * Display the element on the JavaFX Application Thread
     */
    void show();
}
