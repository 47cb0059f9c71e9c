/*
 * Shows a small always-on-top Swing window with the version and a rights notice for the current
 * year, plus one OK button that closes it. The constructor builds and displays the window at once,
 * so creating an instance is all a caller needs to do. The text is English when the language is
 * "en" and French otherwise.
 */
package com.zenritia.certifio.manager.config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Precondition: anIcon must be a readable image stream, because ImageIO.read throws
     * IllegalArgumentException for a null input and returns null when no reader recognises the
     * data.
     */
    public AboutPanel(final InputStream anIcon, final String aVersion, final String aLang) throws IOException {
        super();
        // Disposing the window on close, rather than exiting, keeps the rest of the application
        // running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        setAutoRequestFocus(true);
        setIconImage(ImageIO.read(anIcon));

        // Any value other than "en", including null, selects French.
        if ("en".equals(aLang)) {
            setTitle("About CertifiO Manager");
        } else {
            setTitle("À propos de CertifiO Manager");
        }
        
        setSize(500, 150);
        setBackground(new Color(200, 200, 200));
        setResizable(false);
        
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 15, 10));
        btnPanel.setPreferredSize(new Dimension(400, 50));
        JButton b1 = new JButton();
        b1.setText("OK");
        // Keeps the button's default font family and style at 13 points, and the label below
        // reuses the same derived font.
        Font f = b1.getFont();
        b1.setFont(new Font(f.getName(), f.getStyle(), 13));
        b1.setBounds(0, 0, 75, 20);
        b1.setPreferredSize(new Dimension(100, 30));
        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent aE) {
                AboutPanel.this.dispose();
            }
        });
        btnPanel.add(b1);
        add(btnPanel, BorderLayout.SOUTH);

        JPanel txtPanel = new JPanel();
        txtPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 15, 10));
        txtPanel.setPreferredSize(new Dimension(400, 75));
        // The year is read when the window is built, so the notice shows the year at display time.
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        JLabel label = new JLabel();
        if ("en".equals(aLang)) {
            label.setText("<html>Version: " + aVersion + "<br/<br/>All Rights Reserved. Zenritia " + today.get(Calendar.YEAR) + ".</html>");
        } else {
            label.setText("<html>Version : " + aVersion + "<br/<br/>Tous droits réservés. Zenritia " + today.get(Calendar.YEAR) + ".</html>");
        }
        label.setFont(new Font(f.getName(), f.getStyle(), 13));
        txtPanel.add(label);
        add(txtPanel, BorderLayout.NORTH);

        // pack sizes the frame from the panels' preferred sizes, replacing the dimensions given
        // earlier to setSize.
        pack();
        setVisible(true);
    }
}
