/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

import com.meiglobal.ebds.api.pub.DocumentType;

public class StackedWithDocInfoEvent extends AcceptorEvent {
    private final DocumentType docType;
    private final Object document;

    public StackedWithDocInfoEvent(Object source, String description, DocumentType docType, Object document) {
        super(source, description);
        this.docType = docType;
        this.document = document;
    }

    public DocumentType getDocType() {
        return docType;
    }

    public Object getDocument() {
        return document;
    }
}
