package com.zenritia.certifio.manager.services;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Utils to manage translation.
 * 
 */
@Component
public class Language {

	/** The logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);

	public static final String ENGLISH = "en";
	public static final String FRENCH = "fr";

	@Value("${lang:}")
	private String lang;

	@Value("${certifiomanager.18n.resources:i18n/messages}")
	private String i18nResources;

	private ResourceBundle resourceBundle;

	/**
	 * Set up first language.
	 */
	@PostConstruct
	public void postConstruct() {
		// only two digit language
		// country will be detected based on this
		if (StringUtils.isBlank(lang)) {
			// Falls back to the JVM locale when no lang property is set.
			lang = Locale.getDefault().getLanguage();
			LOGGER.debug("Language empty use of locale {}", lang);
		}

		// Both sources may be blank, in which case English is used.
		if (StringUtils.isBlank(lang)) {
			lang = ENGLISH;
			LOGGER.debug("Locale empty use of {}", lang);
		} else if (lang.length() > 2) {
			// be sure language is at most 2 digit long
			lang = lang.substring(0, 2);
			LOGGER.debug("Language set to locale {}", lang);
		}

		Locale locale = LocaleUtils.toLocale(lang);
		// Also changes the JVM default locale, which affects every later locale-sensitive call in
		// the process.
		Locale.setDefault(locale);
		// Throws MissingResourceException if no bundle exists for the base name.
		resourceBundle = ResourceBundle.getBundle(i18nResources, locale);
	}

	/**
	 * Get the 2 character language configured.
	 * 
	 * @return 2 characters language
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Get the language according to {@link Locale}.
	 * 
	 * @param aKey
	 *            the language key
	 * @return the value applicable to the language
	 */
	public String getI18nText(String aKey) {
		// A count of 1 always selects the singular key.
		return getI18nText(aKey, 1);
	}

	/**
	 * Get the language according to {@link Locale}. Manage plural.
	 * 
	 * @param aKey
	 *            the language key
	 * @param aCount
	 *            the counter to understand if must be translated in plural.
	 * @return the value applicable to the language
	 */
	public String getI18nText(String aKey, int aCount) {
		if (isPlural(aCount)) {
			return getI18nTextPlural(aKey);
		}
		return resourceBundle.getString(aKey);
	}

	/**
	 * Get plural message.
	 * 
	 * @param aKey
	 *            the language key
	 * @return the value applicable to the language
	 */
	private String getI18nTextPlural(String aKey) {
		// Plural forms are stored under the key with ".plural" appended and must exist for every
		// pluralised key.
		String pluralKey = aKey + ".plural";
		return resourceBundle.getString(pluralKey);
	}

	/**
	 * Get if zero is a plural consider the language and the count
	 * 
	 * @param aCount
	 *            the counter to understand if must be translated in plural.
	 * @return if must be used in plural
	 */
	private boolean isPlural(int aCount) {
		// Counts above 1 are plural in every language; zero is plural only in English, so French
		// uses the singular for zero. Negative counts are singular.
		return (aCount == 0 && ENGLISH.equals(lang)) || (aCount > 1);
	}
}
