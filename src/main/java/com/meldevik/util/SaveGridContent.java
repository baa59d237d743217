package com.meldevik.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Create a save dialog for the content of the grid. The content of the grid is
 * formatted in CSV format and then saved to the file indicated by the value
 * entered in the File Name field by the user.
 * 
 */
public class SaveGridContent {

	private static final Logger logger = Logger
			.getLogger(SaveGridContent.class.getName());

	// this class should not be instantiated
	private SaveGridContent() {
	}

	/**
	 * Create a dialog for generating a CSV file from the contents of the grid.
	 */
	public static String createDialog(String proposedFileName,
			RowDataTable rowDataTable, JPanel parent) {
		JFileChooser fileChooser = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"CSV File", "csv");
		fileChooser.setFileFilter(filter);
		// Every character outside letters, digits and -_.%() becomes an underscore, so "My List:
		// 5/3" is proposed as "My_List__5_3.csv". proposedFileName must not be null.
		String quotedFilename = quoteFilename(proposedFileName);

		// Only an all-lowercase or all-uppercase extension counts, so "x.Csv" gets a second .csv.
		if (!(quotedFilename.endsWith(".csv") || quotedFilename.endsWith(".CSV"))) {
			quotedFilename += ".csv";
		}
		fileChooser.setSelectedFile(new File(quotedFilename));

		int resultCode = fileChooser.showSaveDialog(parent);
		if (resultCode == JFileChooser.APPROVE_OPTION) {
			File chosenFile = fileChooser.getSelectedFile();
			String csv = rowDataTable.getViewCsv();
			try {
				BufferedWriter out = new BufferedWriter(
						new FileWriter(chosenFile));
				try {
					out.write(csv);
					out.flush();
				} finally {
					out.close();
				}
				// Returns just the file name, without the path. Null means the dialog was
				// cancelled or the write failed.
				return chosenFile.getName();
			} catch (IOException ex) {
				logger.warn(RowDataTable.class.getName(), ex);
				return null;
			}
		}
		return null;
	}

	private static String quoteFilename(String fileName) {
		String regex = "[^-_.A-Za-z0-9%()]";

		String quoted = Pattern.compile(regex).matcher(fileName)
				.replaceAll("_");
		return quoted;
	}
}
