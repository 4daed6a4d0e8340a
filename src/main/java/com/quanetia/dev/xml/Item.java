/*
 * Maps one rule to XML through JAXB: a marshalled Item becomes a rule element whose body is the
 * text and whose mode attribute is the mode string, which the static factories set to add, delete
 * or update.
 */
package com.quanetia.dev.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name ="rule")
public class Item {

    private String text;

    public static String MODE_ADD = "add";

    public static String MODE_DELETE = "delete";

    public static String MODE_UPDATE = "update";


    public static Item getAddItem(String text) {
        return new Item(text, MODE_ADD);
    }


    public static Item getDeleteItem(String text) {
        return new Item(text, MODE_DELETE);
    }


    public static Item getUpdateItem(String text) {
        return new Item(text, MODE_UPDATE);
    }

    private String mode;

    /**
     * JAXB needs this no-argument constructor when unmarshalling; text and mode stay null until
     * their setters run.
     */
    public Item() {
    }

    public Item(final String text, final String mode) {
        this.text = text;
        this.mode=mode;
    }

    @XmlValue
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    @XmlAttribute(name = "mode")
    public String getMode() {
        return mode;
    }
    public void setMode(String mode) {
        this.mode = mode;
    }
}
