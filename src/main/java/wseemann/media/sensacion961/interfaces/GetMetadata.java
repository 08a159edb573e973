/*
 * Callbacks for metadata text and cover URL; setCover may receive null.
 */
package wseemann.media.sensacion961.interfaces;

public interface GetMetadata {
    void setMetadata(String data);
    void setCover(String url);
}
