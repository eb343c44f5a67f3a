package com.welmevio.sync;

/**
 * The control kinds of meta data attributes. An attribute key begins with the name of its kind,
 * and DataSync takes the first constant here that prefixes the key.
 */
public enum ControlType {
    edoc2Date,
    edoc2SelectFolder,
    edoc2SelectFile,
    edoc2SelectMember,
    edoc2Number,
    edoc2Switch,
    edoc2DropDownList,
    edoc2Tag,
    edoc2AttachmentList,
    edoc2ImageUpload,
    edoc2Textbox,
    edoc2Html,
    edoc2Button,
    edoc2TextArea,
    edoc2RichText,
    edoc2Hidden,
    edoc2DataTable,
    edoc2Container,
    edoc2ListButton,
    edoc2ListGrid,
    edoc2Layout,
    edoc2Combotree,
    edoc2Upload,
    edoc2WorkFlowButton,
    edoc2WorkFlowLog,
    edoc2WorkFlowSign,
    edoc2Panel,
    edoc2Geolocation,
    edoc2Selectbox,
    entityId,
    entityType,
    metaStrategy,
    edoc2Default
}
