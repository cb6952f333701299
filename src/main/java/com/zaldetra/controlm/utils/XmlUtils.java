/*
 * Unmarshals an XML string with a JAXB Unmarshaller supplied by the caller.
 */
package com.zaldetra.controlm.utils;

import java.io.StringReader;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class XmlUtils {

    public static <T> T unSerialize(String xml, Class<T> type, Unmarshaller unmarshaller) throws JAXBException {
        // Class.cast throws ClassCastException when the root element maps to some other type.
        return type.cast(unmarshaller.unmarshal(new StringReader(xml)));
    }
}
