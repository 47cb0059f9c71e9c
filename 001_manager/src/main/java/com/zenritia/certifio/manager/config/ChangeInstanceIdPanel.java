/*
 * Shows a small Swing window where the user picks an instance ID, which maps to a port as default
 * port plus ID. The constructor fills the labels in English for "en" and in French for any other
 * language, then initLayout builds the widgets and preselects the current ID, taken as port minus
 * default port. The combo box and the button both report to actionPerformed. Choosing another ID
 * calls validateCfmIdModification, which probes that port and switches the button and the red
 * warning label. Applying a free, different ID stores CFM_ID through ExtProperties, restarts the
 * application on a separate thread and disposes the window.
 */
package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.utils.ExtProperties;
import com.zenritia.certifio.manager.utils.WebRequestUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.springframework.cloud.context.restart.RestartEndpoint;

public class ChangeInstanceIdPanel extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;

	/**
	 * Base port; an instance ID is the offset added to it, so with 8080 the ID 2 means port 8082.
	 */
	private final int defaultPort;

	/**
	 * Port this instance runs on; initLayout subtracts defaultPort from it to get initialCfmId.
	 */
	private final int port;

	/**
	 * Transient because JFrame is Serializable, which keeps the endpoint out of any serialized
	 * form of the window.
	 */
	private final transient RestartEndpoint restartEndpoint;

	private JComboBox<Integer> changeCfmIdComboBox; 

	/**
	 * Holds either the in-use warning or a single space, so the row keeps its height when no
	 * warning is shown.
	 */
	private JLabel portInUseLabel;

    /**
     * One button serves as both OK and Apply: its text is okButtonText while the selection equals
     * initialCfmId and applyButtonText otherwise.
     */
    private JButton applyButton;

    /**
     * The text fields below are filled by the constructor and must be set before initLayout reads
     * them.
     */
    private String portIsInUseText = "";
    
    private String applyButtonText = "";
    
    private String okButtonText =  "";

    private String changeCfmIdLabelText = "";

    private String noticeLabelText = "";

    /**
     * Set in initLayout as port minus defaultPort, e.g. 8083 - 8080 = 3; every later check
     * compares the selection against it.
     */
    private int initialCfmId;

    /**
     * Builds and shows the instance ID configuration window.
     */
    public ChangeInstanceIdPanel(final InputStream anIcon, final String aLang, final int aDefaultPort, final int aPort, final RestartEndpoint aRestartEndpoint ) throws IOException {
        defaultPort = aDefaultPort;
        port = aPort;
        restartEndpoint = aRestartEndpoint;
        // Closing only disposes this window; the application keeps running.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        this.setAutoRequestFocus(true);
        // A failure to read the icon stream escapes the constructor as IOException, and no window
        // is shown.
        this.setIconImage(ImageIO.read(anIcon));
        this.setMinimumSize(new Dimension(375, 200));
        this.setPreferredSize(new Dimension(375, 200));
        this.setBackground(new Color(200, 200, 200));
        this.setResizable(true);

        applyButtonText = "";
        // The OK label is the same in both languages; only the other texts depend on aLang.
        okButtonText = "OK";

        // Any value other than "en", null included, selects the French texts.
        if ("en".equals(aLang)) {
            this.setTitle("ID Configuration");
            changeCfmIdLabelText = "Instance ID :";
            applyButtonText = "Apply";
            noticeLabelText = "* For changes to take effect, CertifiO Manager must be restarted.";
            portIsInUseText = "ID is already in use";
        } else {
            this.setTitle("Configuration de l’ID ");
            changeCfmIdLabelText = "ID de l’instance :";
            applyButtonText = "Appliquer";
            noticeLabelText = "* Afin d’appliquer les changements, CertifiO Manager sera redémarré.";
            portIsInUseText = "ID est déjà pris";
        }

        // Must follow the text assignments above, since initLayout copies these strings into its
        // labels and button.
        this.add(initLayout());
        this.pack();
        // Constructing the panel is enough to display it.
        this.setVisible(true);
    }


    /**
     * init layout
     */
    private JPanel initLayout() {
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(new EmptyBorder(10,10,5,10));
        // Stacks three rows from top to bottom: the ID selector, the warning line and the notice
        // with the button.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

        JPanel changeCfmIdLine = new JPanel();
        changeCfmIdLine.setLayout(new BoxLayout(changeCfmIdLine, BoxLayout.LINE_AXIS));

        JPanel changeCfmIdLabelCell = new JPanel();
        changeCfmIdLabelCell.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel changeCfmIdLabel = new JLabel(this.changeCfmIdLabelText);
        changeCfmIdLabel.setBorder(new EmptyBorder(5,0,0,0));
        Font font = changeCfmIdLabel.getFont();
        changeCfmIdLabel.setFont(new Font(font.getName(), font.getStyle(), 13));
        changeCfmIdLabelCell.add(changeCfmIdLabel);
        changeCfmIdLine.add(changeCfmIdLabelCell);

        JPanel comboBoxCell = new JPanel();
        comboBoxCell.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // Fills the values from CFM_MIN_ID to CFM_MAX_ID inclusive into an array of CFM_MAX_ID
        // slots; with a minimum of 1 and a maximum of 3 it holds 1, 2, 3.
        Integer[] items = new Integer[ApplicationProperties.Constants.CFM_MAX_ID];
        Integer i = ApplicationProperties.Constants.CFM_MIN_ID;
        int n = 0;
        while (i <= ApplicationProperties.Constants.CFM_MAX_ID) {
            items[n++] = i;
            i++;
        }
        changeCfmIdComboBox = new JComboBox<>(items);
        changeCfmIdComboBox.setFont(new Font(font.getName(), font.getStyle(), 13));
        // Selection changes go to actionPerformed, which revalidates the chosen ID.
        changeCfmIdComboBox.addActionListener(this);
        comboBoxCell.add(changeCfmIdComboBox);

        changeCfmIdLine.add(comboBoxCell);
        mainPanel.add(changeCfmIdLine);

        JPanel portInUseLabelLine = new JPanel();
        portInUseLabelLine.setLayout(new BorderLayout());
        // A single space rather than empty text, so the row reserves its line before any warning
        // appears.
        portInUseLabel = new JLabel(" ");
        portInUseLabel.setFont(new Font(font.getName(), font.getStyle(), 11));
        portInUseLabel.setForeground(new Color(204, 0, 0));
        portInUseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portInUseLabelLine.add(portInUseLabel, BorderLayout.PAGE_START);
        mainPanel.add(portInUseLabelLine);

        JPanel bottomLine = new JPanel();
        bottomLine.setLayout(new BorderLayout());
        bottomLine.setBorder(new EmptyBorder(10,0,0,0));
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));
        bottomPanel.add(new JSeparator(JSeparator.HORIZONTAL));

        JPanel noticePositioner = new JPanel();
        noticePositioner.setLayout(new BoxLayout(noticePositioner, BoxLayout.LINE_AXIS));
        // Wrapping the text in html lets the long notice break over several lines inside the
        // fixed-width window.
        JLabel noticeLabel = new JLabel("<html>" + this.noticeLabelText + "</html>");
        noticeLabel.setFont(new Font(font.getName(), font.getStyle(), 11));
        noticeLabel.setBorder(new EmptyBorder(5,0,10,0));
        noticePositioner.add(noticeLabel);
        bottomPanel.add(noticePositioner);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Starts as OK because the current ID is normally preselected below; the text becomes
        // Apply once another ID is chosen.
        applyButton = new JButton(this.okButtonText);
        applyButton.setFont(new Font(font.getName(), font.getStyle(), 13));
        applyButton.setPreferredSize(new Dimension(100,30));
        applyButton.addActionListener(this);
        buttonPanel.add(applyButton);
        bottomPanel.add(buttonPanel);

        bottomLine.add(bottomPanel, BorderLayout.PAGE_END);
        mainPanel.add(bottomLine);

        // Example: port 8082 with default port 8080 gives ID 2, which is then preselected.
        this.initialCfmId = this.port - this.defaultPort;
        this.changeCfmIdComboBox.setSelectedItem(this.initialCfmId);
        // When the current ID is not offered, the preselected item is a change, so the button
        // shows the apply text and the ID is checked.
        if (!Integer.valueOf(this.initialCfmId).equals(this.changeCfmIdComboBox.getSelectedItem())) {
            applyButton.setText(this.applyButtonText);
            this.validateCfmIdModification();
        }

        return mainPanel;
    }


    /**
     * Validate the CFM id selected in the combo box
     */
    private boolean validateCfmIdModification( ) {
        // Stays true when the selection equals initialCfmId, because no port is probed in that
        // case.
        boolean result = true;
        Integer selectedItem = (Integer) this.changeCfmIdComboBox.getSelectedItem();
        if (this.initialCfmId != selectedItem) {
			/**
			 * Test if the CFM Id is already in use or not
			 */
			if (!WebRequestUtils.isPortAvailable(defaultPort + selectedItem)) {
				// A taken port disables the button and shows the warning, so Apply cannot be
				// pressed for that ID.
				applyButton.setEnabled(false);
				portInUseLabel.setText(portIsInUseText);
				result = false;
			} else {
				// A free port re-enables the button and blanks the warning that an earlier choice
				// may have left.
				applyButton.setEnabled(true);
				portInUseLabel.setText(" ");
				result = true;
			}
        }

        return result;
    }


    /**
     * Runs the restart on its own thread so the Swing event thread that called it is not blocked;
     * being non-daemon, the thread keeps the JVM alive until the restart finishes.
     */
    private void restart() {
        Thread restartThread = new Thread(() -> {
				restartEndpoint.restart();
        });
        restartThread.setDaemon(false);
        restartThread.start();
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        Object source = e.getSource();

        // Sources are told apart by identity, since both the combo box and the button send events
        // here.
        if (source == this.changeCfmIdComboBox) {
            @SuppressWarnings("unchecked")
            JComboBox<Integer> cb = (JComboBox<Integer>) e.getSource();
            // The port is probed only when the selection differs from the current ID.
            if (this.initialCfmId != (Integer) cb.getSelectedItem()) {

               this.validateCfmIdModification();
            }
            // Returning to the current ID undoes any earlier warning and a disabled button, and
            // the button closes the window again.
            if (this.initialCfmId == (Integer) cb.getSelectedItem()) {
                this.portInUseLabel.setText(" ");
                applyButton.setText(this.okButtonText);
                applyButton.setEnabled(true);
            } else {
                applyButton.setText(this.applyButtonText);
            }

        } else if (source == this.applyButton) {
            Integer selectedItem = (Integer) this.changeCfmIdComboBox.getSelectedItem();
            if (this.initialCfmId == selectedItem) { // user has clicked the OK button
                this.dispose();
            } else {
                // The port is probed again at click time, so a port taken after the selection was
                // made still stops the change.
                if (this.validateCfmIdModification()) {
                    // The ID is stored as its decimal text before the restart, so the restarted
                    // application can read it.
                    ExtProperties.setProperty("CFM_ID",  String.valueOf(selectedItem));
                    this.restart();
                    this.dispose();
                }
            }
        }
    }
}
