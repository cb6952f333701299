/*
 * Holds one component's code, display names, version and type, and builds such objects either from
 * a code or by parsing a line of an installed-versions listing. Names are resolved during
 * construction: through EMProductDescription when CtmCli reports SaaS, through the delivery mode's
 * installer code otherwise. Those lookups must therefore be ready before a component is built. The
 * parser maps the text before the first dot to an EMComponentType by suffix and keeps only its
 * last three characters as the code.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;

import java.util.Arrays;

public class EMComponent {
    /**
     * productIdentifier is compared as a suffix during parsing, and declaration order decides
     * which constant wins when several match.
     */
    public enum EMComponentType {
        AGENT("KAI"),
        AAPI("DEV"),
        SELF_SERVICE("CAG"),
        BIM("CBM"),
        WCM("WCM"),
        SERVER("CTV"),
        EM("NFT"),
        WEB("WEB"),
        AI("AIT"),
        ONE_AGENT("FZ"),
        ONECM("1CM"),
         IF("Integration Factory"),
        CM("PLUGIN"),
        NONE("NONE");

        public final String productIdentifier;

        EMComponentType(String productIdentifier) {
            this.productIdentifier = productIdentifier;
        }
    }
    private String name;
    private String code;
    private String fullName;
    private EMComponentVersion version;
    /**
     * Stays CM for the two constructors that take no type.
     */
    private EMComponentType componentType = EMComponentType.CM;

    /**
     * On SaaS, name gets the short name and fullName the full name; otherwise both hold the same
     * installer code.
     */
    public EMComponent(String code) {
        this.code = code;
        this.version = EMComponentVersion.NO_VERSION;
        if (CtmCli.isEnvSaas()) {
            this.name = EMProductDescription.get(code).getShortName();
            this.fullName = EMProductDescription.get(code).getFullName();
        } else {
            this.name = DeliveryModeAbstract.inst().getInstallerCode(code);
            this.fullName = DeliveryModeAbstract.inst().getInstallerCode(code);
        }
    }

    /**
     * Does no lookup, so fullName stays null and the type stays CM.
     */
    public EMComponent(String name, String code) {
        this.name = name;
        this.code = code;
        this.version = EMComponentVersion.NO_VERSION;
    }
    public EMComponent(String code,
          EMComponentVersion version,
          EMComponentType componentType) {
        this(code, version, componentType, null);
    }
    public EMComponent(String code,
          EMComponentVersion version,
          EMComponentType componentType, String comments) {
        this.code = code;
        this.version = version;
        this.componentType = componentType;
        if (CtmCli.isEnvSaas()) {
            this.name = EMProductDescription.get(code).getShortName();
        } else {
            this.name = DeliveryModeAbstract.inst().getInstallerCode(code);
        }

        // Only whether comments is null matters: a SaaS component without comments gets the full
        // product name, and every other component gets the raw code as fullName.
        if (comments == null && CtmCli.isEnvSaas()) {
            this.fullName = EMProductDescription.get(code).getFullName();
        } else {
            this.fullName = code;
        }
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * When no code was set, the name is used: IF takes its first three characters, names of five
     * or more characters drop their first two (XYDEV1 gives DEV1), and shorter names are returned
     * whole.
     */
    public String getCode() {
        if (this.code != null) {
            return this.code;
        } else if (componentType.equals(EMComponentType.IF)) {
            return this.name.substring(0,3);
        } else if (this.name.length() >= 5) {
            return this.name.substring(2);
        } else {
            // In case length of different is less than 5 we assume there is not prefix
            return this.name;
        }
    }

    public String getShortCode() {
        // Keeps the last three characters, e.g. ABFZ4 gives FZ4; null and codes of three or fewer
        // characters come back unchanged.
        if (code != null && code.length() > 3) {
            return code.substring(code.length() - 3, code.length());
        }
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }


    public EMComponentVersion getVersion() {
        return version;
    }

    public void setVersion(EMComponentVersion version) {
        this.version = version;
    }

    public EMComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(EMComponentType componentType) {
        this.componentType = componentType;
    }

    public static EMComponent parseFromInstalledVersionsLine(String line) {
        // Splitting with limit -1 and then filtering drops the empty strings that runs of spaces
        // leave, so padded columns become single tokens.
        String[] parts = Arrays
                .stream(line.split(" ", -1))
                .filter(e -> e.trim().length() > 0).toArray(String[]::new);

        /**
         * Example:
         * 'CT.DEV.CM.V.9.20.00    Application Agent                                               V9.20-000         Installed       GA'
         * '0 CT.FZ4.CM.V.9.20.00  BMC Control-M/Agent v9.0.20.105                                 V09.00-02-20-105  Installed       GA'
         */

        final int minExpectedNumOfArrElements = 6;
        if (parts.length < minExpectedNumOfArrElements) {
            throw new IllegalArgumentException("could not parse: " + line);
        }
        // Only the text before the first dot identifies the component; the rest of the first token
        // is ignored.
        final String componentPIM = parts[0].split("\\.")[0];
        EMComponentType componentType = EMComponentType.CM;

        //TO-DO: what will be displayed for IF product?
        for (EMComponentType emComponentType:EMComponentType.values()){
            if (componentPIM.endsWith(emComponentType.productIdentifier)) {
                componentType = emComponentType;
                break;
            }
        }
        // Identify Control-M/Agent CM
        if (componentPIM.endsWith("FZ4")) {
            componentType = EMComponentType.AGENT;
        }

        // The fifth token is read as the version; lines with fewer than six tokens were already
        // rejected above.
        EMComponentVersion version = EMComponentVersion.parseFrom(parts[4]);
        String comments = null;
        // Same trimming as getShortCode: ABFZ4 gives FZ4, and a prefix of three or fewer
        // characters is kept whole.
        String componentPIM1 = componentPIM.length() > 3 ? componentPIM.substring(componentPIM.length() - 3, componentPIM.length()) : componentPIM;
        comments = getComments(parts);

        return new EMComponent(componentPIM1, version, componentType,comments);
    }

    private static String getComments(String[] parts) {
        // Joins the parts from index 5 on; null unless there are more than six parts
        String comments = null;
        if (parts.length > 6) {
            StringBuilder sb = new StringBuilder();
            sb.append(parts[5]);
            for (int i=6; i < parts.length; i++) {
                sb.append(String.format(" %s", parts[i]));
            }
            comments = sb.toString();
        }
        return comments;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "EMComponent{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", version=" + version +
                ", componentType=" + componentType +
                '}';
    }
}
