/*
 * Builds a ScannerConfig object from SAX parser events for an XML configuration document.
 * startElement creates the objects and lists for an element, and it sets flags that say which
 * attribute list is active. characters collects element text into a buffer. endElement copies that
 * text into the object currently being filled. Any handled element other than the root needs a
 * scannerconfig element seen earlier. The metadata elements also need a plug-in element seen
 * earlier, because those start tags create the objects that the later end tags write into.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigAttribute;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigMetaData;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigModel;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigParameter;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigPlugIn;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigFileHandler extends DefaultHandler {

    /**
     * Holds only the text seen since the most recent start tag, so the end tag of a leaf element
     * reads that element's full text.
     */
    private StringBuilder data = null;
    private ScannerConfigModel scannerConfigModel;
    /**
     * Created on the first model element and kept for the whole parse, so every model found is
     * added to this same list.
     */
    private ArrayList<ScannerConfigModel> models = null;
    private ScannerConfigPlugIn scannerConfigPlugIn;
    private ScannerConfigParameter scannerConfigParameter;
    private ArrayList<ScannerConfigParameter> parameters = null;
    private ScannerConfigAttribute scannerConfigAttribute;
    private ArrayList<ScannerConfigAttribute> attributeList = null;
    private ArrayList<ScannerConfigAttribute> extAttributeList = null;
    /**
     * Only one of the two flags is true at a time: extended_attrib_list clears this one, and
     * self-hash clears the extended flag.
     */
    private boolean attributeListStart;
    private boolean extAttributeListStart;
    private ScannerConfig scannerConfig = null;
    private ScannerConfigMetaData scannerConfigMetaData;

    /**
     * Returns null until a scannerconfig start tag has been handled.
     */
    public ScannerConfig getScannerConfig() {
        return scannerConfig;
    }

    //Event Handlers
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Matches on qName, so element names must appear exactly as written here, including any
        // prefix.
        switch (qName) {
            case "scannerconfig":
                scannerConfig = new ScannerConfig();
                scannerConfig.setVersion(attributes.getValue("version"));
                scannerConfig.setAppVersion(attributes.getValue("app-version"));
                break;
            case "plug-in":
                // Every metadata end tag that follows writes into the metadata object created
                // here.
                scannerConfigMetaData = new ScannerConfigMetaData();
                scannerConfigPlugIn = new ScannerConfigPlugIn();
                scannerConfigPlugIn.setBuild(attributes.getValue("build"));
                break;
            case "model":
                if (models == null)
                    models = new ArrayList<>();
                break;
            case "parameter":
                if (parameters == null)
                    parameters = new ArrayList<>();
                // The id comes from the XML attribute now, and the body text is stored when the
                // element ends.
                scannerConfigParameter = new ScannerConfigParameter();
                scannerConfigParameter.setId(attributes.getValue("id"));
                break;
            case "attrib_list":
                attributeListStart = true;
                if (attributeList == null)
                    attributeList = new ArrayList<>();
                break;
            case "extended_attrib_list":
                // Switches the target list, so any attribute elements that follow go only to the
                // extended list.
                attributeListStart = false;
                extAttributeListStart = true;
                if (extAttributeList == null)
                    extAttributeList = new ArrayList<>();
                break;
            case "attribute":
                scannerConfigAttribute = new ScannerConfigAttribute();
                break;
            case "self-hash":
                extAttributeListStart = false;
                break;
        }
        // Resetting the buffer at every start tag keeps the text of earlier elements out of the
        // next value.
        data = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (qName) {
            case "plug-in":
                scannerConfigPlugIn.setPluginValue(data.toString());
                scannerConfigMetaData.setPlugIn(scannerConfigPlugIn);
                // The same metadata object is attached again after each field is set, so the
                // config refers to it even if only some metadata elements are present.
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "model":
                // A new model object is made for each end tag and appended to the shared list.
                scannerConfigModel = new ScannerConfigModel();
                scannerConfigModel.setModelValue(data.toString());
                models.add(scannerConfigModel);
                scannerConfigMetaData.setModels(models);
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "firmware":
                scannerConfigMetaData.setFirmware(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "config-name":
                scannerConfigMetaData.setConfigName(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "config-version":
                scannerConfigMetaData.setConfigVersion(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "config-notes":
                scannerConfigMetaData.setConfigNote(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "rsm-attribute-batch-size":
                scannerConfigMetaData.setRsmAttrBatchSize(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "plugin-identifier":
                scannerConfigMetaData.setPluginIdentifier(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "parameter":
                scannerConfigParameter.setParameterValue(data.toString());
                parameters.add(scannerConfigParameter);
                scannerConfigMetaData.setConfigOptions(parameters);
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "rsm-attribute-exception-list":
                scannerConfigMetaData.setRsmAttrExcList(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            // The id and datatype are recorded only inside an attribute list, so elements with the
            // same names elsewhere are ignored.
            case "id":
                if (attributeListStart || extAttributeListStart)
                    scannerConfigAttribute.setId(data.toString());
                break;
            case "datatype":
                if (attributeListStart || extAttributeListStart)
                    scannerConfigAttribute.setDataType(data.toString());
                break;
            // The value element completes an attribute, and the attribute is only appended at this
            // point. For example, an attribute with id 1, datatype B and value 5 becomes one entry
            // holding all three, as long as id and datatype come before value.
            case "value":
                if (attributeListStart) {
                    scannerConfigAttribute.setValue(data.toString());
                    attributeList.add(scannerConfigAttribute);
                    scannerConfig.setAttrList(attributeList);
                }
                if (extAttributeListStart) {
                    scannerConfigAttribute.setValue(data.toString());
                    extAttributeList.add(scannerConfigAttribute);
                    scannerConfig.setExtendedAttrList(extAttributeList);
                }
                break;
            case "self-hash":
                // Stores the text of the self-hash element as the config's hash string.
                scannerConfig.setSelfHash(data.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // A parser may split one text node across several calls, so the pieces are appended rather
        // than replaced.
        data.append(new String(ch, start, length));
    }


}
