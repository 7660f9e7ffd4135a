/*
 * Builds a list of LdfPlugin entries while a SAX parser walks an LDF document. Each rule without a
 * model_list attribute starts a new entry; a rule carrying model_list and each pluginpath's text
 * fill in the newest entry, so entries keep document order.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.barcode.sdk.sms.entities.LdfPlugin;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LdfFileHandler extends DefaultHandler {

	private LdfPlugin ldfPlugin;
	private ArrayList<LdfPlugin> ldfPluginArrayList = new ArrayList<>();
	private StringBuilder data = null;
	private static final String RULE = "rule";
	private static final String DEVICE = "device";
	private static final String PLUGIN_PATH = "pluginpath";

	@Override
	public void startElement(String uri, String localName, String qualifiedName, Attributes attr) throws SAXException {
		switch (qualifiedName) {
			case RULE:
				// A rule with model_list only updates the newest entry, so a rule without
				// model_list must come before it.
				if (attr.getValue("model_list") == null) {
					ldfPlugin = new LdfPlugin();
					ldfPluginArrayList.add(ldfPlugin);
				}
				if (attr.getValue("model_list") != null) {
					latestPlugin().setModelList(attr.getValue("model_list"));
				}
				break;
			case PLUGIN_PATH:
				data = new StringBuilder();
				break;
		}
		//	reset
		data = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
		switch (qualifiedName) {
			case PLUGIN_PATH:
				latestPlugin().setPluginPath(data.toString());
				break;
		}
	}

	/**
	 * The index is -1 on an empty list, so a pluginpath before any rule makes get throw
	 * IndexOutOfBoundsException.
	 */
	private LdfPlugin latestPlugin() {
		int latestPluginIndex = ldfPluginArrayList.size() - 1;
		return ldfPluginArrayList.get(latestPluginIndex);
	}

	/**
	 * The parser may split one text run over several calls, so the text is appended; data holds
	 * only text since the latest start tag.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		//	parsed data
		data.append(new String(ch, start, length));
	}

	public ArrayList<LdfPlugin> getLdfPluginArrayList() {
		return ldfPluginArrayList;
	}
}
