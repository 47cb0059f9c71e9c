/**
 * Binds this package's JAXB types to the API namespace with qualified elements.
 */
@XmlSchema(namespace = "www.vendor.example/consigno-api", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zenritia.consigno.api.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
