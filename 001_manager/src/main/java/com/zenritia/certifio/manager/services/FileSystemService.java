/*
 * Shows native pickers so the user can select a file, a profile (.epf) file or a folder, and
 * returns the absolute path or null when cancelled. macOS uses an AWT FileDialog; other systems
 * use a Swing JFileChooser built by getFileChooser, which centers the dialog, keeps it on top and
 * sets the application icon from the injected properties. The only state shared across calls is
 * the JVM-wide property that switches the macOS dialog to folder mode, which chooseDirectory sets
 * and resets around each use.
 */
package com.zenritia.certifio.manager.services;

import com.zenritia.certifio.manager.config.ApplicationProperties;
import com.zenritia.certifio.manager.utils.FileNameExtensionFilter;
import com.zenritia.consigno.sdk.core.SDKUtils;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that handles the file system interraction
 * 
 */
@Service
public class FileSystemService {

	private static Logger logger = LoggerFactory.getLogger(FileSystemService.class);

	/**
	 * Read only when a chooser dialog is created, to load the window icon.
	 */
	private final ApplicationProperties props;

	@Autowired
	public FileSystemService(ApplicationProperties anApplicationProperties) {
		props = anApplicationProperties;
	}

	/**
	 * Lets the user choose a file using the system's default file chooser
	 * 
	 * @param aParent
	 * @return the path of the selected file
	 */
	public String chooseFile(String aParent) {
		String filePath = null;
		// On this macOS branch aParent is not applied, so the dialog opens wherever the system
		// decides.
		if (SDKUtils.IS_OS_MAC) { // OSX
			// A null owner frame makes the dialog free-standing, and setVisible blocks until the
			// user closes it.
			FileDialog fileDialog = new FileDialog((Frame) null, "");
			fileDialog.setMultipleMode(false);
			fileDialog.setAlwaysOnTop(true);
			fileDialog.setVisible(true); // Show system file picker.
			// getFile is null on cancel, leaving filePath null; otherwise folder and name are
			// joined, e.g. "/Users/me/" and "a.pdf" give "/Users/me/a.pdf".
			if (fileDialog.getFile() != null) {
				File selectionFile = new File(fileDialog.getDirectory(), fileDialog.getFile()).getAbsoluteFile();
				String selection = selectionFile.getAbsolutePath();
				filePath = (selection != null ? selection : "");
			}
		} else {
			JFileChooser fileChooser = getFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY); // Windows
			// Preselecting aParent makes the chooser open in that file's folder with it selected.
			if (StringUtils.isNotBlank(aParent)) {
				fileChooser.setSelectedFile(new File(aParent));
			}

			// Blocks until the dialog closes; only APPROVE_OPTION yields a path, while cancel or
			// error leave null.
			int returnVal = fileChooser.showOpenDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				filePath = fileChooser.getSelectedFile().getAbsolutePath();
			}
		}
		return filePath;
	}

	/**
	 * Lets the user choose an EPF using the system's default file chooser
	 * 
	 * @param aParent
	 * @return the path of the selected file
	 */
	public String chooseEpf(String aParent) {
		logger.debug("choosing epf");
		String epfPath = null;
		if (SDKUtils.IS_OS_MAC) { // OSX
			String validDefaultFilePath = null;
			if (StringUtils.isNotBlank(aParent)) {
				// Backslashes become slashes so a Windows-style hint still works on macOS; a blank
				// hint passes null as the start folder.
				validDefaultFilePath = aParent.replace("\\", "/");
			}
			FileDialog fileDialog = new FileDialog((Frame) null, "");
			fileDialog.setMultipleMode(false);
			// Limits the listed names to the epf extension using the project's own filter class.
			fileDialog.setFilenameFilter(new FileNameExtensionFilter("epf"));
			fileDialog.setDirectory(validDefaultFilePath);
			fileDialog.setAlwaysOnTop(true);
			fileDialog.setVisible(true); // Show system file picker.
			if (fileDialog.getFile() != null) {
				File selectionFile = new File(fileDialog.getDirectory(), fileDialog.getFile()).getAbsoluteFile();
				String selection = selectionFile.getAbsolutePath();
				epfPath = (selection != null ? selection : "");
			}
		} else {
			JFileChooser fileChooser = getFileChooser();
			// A folder hint opens that folder, and a file hint opens its parent, e.g.
			// "C:\\certs\\me.epf" opens "C:\\certs". A bare file name gives a null parent, which
			// JFileChooser treats as the user's default directory.
			if (StringUtils.isNotBlank(aParent)) {
				File parent = new File(aParent);
				if (parent.isDirectory()) {
					fileChooser.setCurrentDirectory(parent);
				} else {
					fileChooser.setCurrentDirectory(parent.getParentFile());
				}
			}
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Entrust Profile File (*.epf)", "epf"));

			int returnVal = fileChooser.showOpenDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				epfPath = fileChooser.getSelectedFile().getAbsolutePath();
			}
		}

		// Logs null when the user cancelled.
		logger.debug("EPF path: " + epfPath);

		return epfPath;
	}

	/**
	 * Lets the user choose a directory using the system's default file chooser
	 * 
	 * @param aParent
	 * @return the directory's path
	 */
	public String chooseDirectory(String aParent) {
		if (SDKUtils.IS_OS_MAC) { // OSX
			String validDefaultFilePath = null;
			if (StringUtils.isNotBlank(aParent)) {
				validDefaultFilePath = aParent.replace("\\", "/");
			}

			// This JVM-wide property turns the macOS FileDialog into a folder picker. It is reset
			// to "false" on both exits below so later file and EPF pickers show files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog fileDialog = new FileDialog((Frame) null, "");
			fileDialog.setDirectory(validDefaultFilePath);
			fileDialog.setMultipleMode(false);
			fileDialog.setFilenameFilter(new FileNameExtensionFilter("thisisnotanextensionandweshouldremoveditwhenjavafixproblem"));
			fileDialog.setAlwaysOnTop(true);
			fileDialog.setVisible(true); // Show system file picker.
			// Nothing selected when the dialog was cancelled
			if (fileDialog.getFile() == null) {
				System.setProperty("apple.awt.fileDialogForDirectories", "false");
				return null;
			}
			File selectionFile = new File(fileDialog.getDirectory(), fileDialog.getFile()).getAbsoluteFile();
			// If the returned entry is not a folder, its parent folder is used, so picking a file
			// still yields the folder that contains it.
			if (!selectionFile.isDirectory()) {
				selectionFile = selectionFile.getAbsoluteFile().getParentFile();
			}
			String selection = selectionFile.getAbsolutePath();
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			return selection != null ? selection : "";
		} else {
			JFileChooser fileChooser = getFileChooser();

			fileChooser.setMultiSelectionEnabled(false);
			// DIRECTORIES_ONLY makes the Swing chooser return folders, and preselecting aParent
			// opens the chooser next to it.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // Windows
			if (StringUtils.isNotBlank(aParent)) {
				fileChooser.setSelectedFile(new File(aParent));
			}
			int returnVal = fileChooser.showOpenDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				return fileChooser.getSelectedFile().getAbsolutePath();
			}
		}

		// Reached only on the non-macOS branch, when the dialog is cancelled or fails.
		return null;
	}

	/**
	 * Gets the system's default directory
	 * 
	 * @return the path of the system's default directory
	 */
	public String getDefaultDirectory() {
		// A chooser is built only to reach its FileSystemView; no dialog is shown.
		JFileChooser fileChooser = getFileChooser();
		FileSystemView fsv = fileChooser.getFileSystemView();
		return fsv.getDefaultDirectory().getAbsolutePath();
	}

	/**
	 * Creates and returns a new file chooser with a custom icon
	 * 
	 * @return the file chooser
	 */
	private JFileChooser getFileChooser() {
		// The anonymous subclass overrides createDialog so every chooser dialog from this service
		// gets the same placement, stacking and icon.
		JFileChooser jfc = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			@Override
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				// Centers using the screen size and the chooser's own width and height, e.g. a
				// 1920x1080 screen with a 600x400 chooser puts the top-left corner at (660, 340).
				dialog.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2
						- getHeight() / 2);
				dialog.setAlwaysOnTop(true);
				try {
					// The icon is read from the properties each time a dialog opens; any failure
					// is only logged and the dialog is still returned without a custom icon.
					byte[] imageData = IOUtils.toByteArray(props.getIcon());
					dialog.setIconImage(new ImageIcon(imageData).getImage());
				} catch (Exception e) {
					logger.error("An error occurred while setting dialog icon", e);
				}
				return dialog;
			}
		};
		return jfc;
	}
}
