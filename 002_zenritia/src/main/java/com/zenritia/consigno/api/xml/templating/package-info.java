/**
 * Places the template model classes in the API namespace, qualifying every element.
 */
@XmlSchema(namespace = "www.vendor.example/consigno-api", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zenritia.consigno.api.xml.templating;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
