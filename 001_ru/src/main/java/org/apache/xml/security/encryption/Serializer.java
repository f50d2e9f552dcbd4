package org.apache.xml.security.encryption;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Interface for serialization/deserialization of XML
 *
 */
public interface Serializer {

    /**
     * Sets the canonicalizer.
     *
     * @param canon a canonicalizer used internally to canonicalize the serialized XML.
     */
    void setCanonicalizer(Canonicalizer canon);

    /**
     * Serializes an XML element
     *
     * @param element The element to serialize
     * @return a string containing the serialized element
     * @throws Exception
     */
    String serialize(Element element) throws Exception;

    /**
     * Serializes an XML node list
     *
     * @param list The list to serialize
     * @return a string containing the serialized nodes
     * @throws Exception
     */
    String serialize(NodeList list) throws Exception;

    /**
     * Canonicalizes an XML node
     *
     * @param node The node to canonicalize
     * @return The canonicalized XML string
     * @throws Exception
     */
    String canonSerialize(Node node) throws Exception;

    /**
     * Deserializes a serialized XML fragment
     *
     * @param xmlString The serialized XML fragment
     * @param ctx The context node
     * @return The deserialized XML as a node
     * @throws XMLEncryptionException
     */
    Node deserialize(String xmlString, Node ctx) throws XMLEncryptionException;

}
