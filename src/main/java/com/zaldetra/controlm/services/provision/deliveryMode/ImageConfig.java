/*
 * Jackson-mapped holder of image descriptor fields, each bound to the JSON key in its annotation,
 * so product_code fills code and install_uri fills installUri while the other keys match their
 * field names.
 */
package com.zaldetra.controlm.services.provision.deliveryMode;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageConfig {

    @JsonProperty("category")
    public String category;

    @JsonProperty("order")
    public String order;

    @JsonProperty("product_code")
    public String code;

    @JsonProperty("name")
    public String name;

    @JsonProperty("install_uri")
    public String installUri;

    @JsonProperty("visible")
    public String visible;

    @JsonProperty("versions")
    public String[] versions;

}
