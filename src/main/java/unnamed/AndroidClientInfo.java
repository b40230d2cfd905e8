/*
 * Holds a fixed set of Android device build details as an immutable ClientInfo value: the
 * constructor stores eight fields, the getters return them unchanged, and equals, hashCode and
 * toString each cover all eight in one fixed order. Any field may be null. Equality treats two
 * nulls as matching and hashing counts a null as 0, so equal objects hash alike.
 */
package unnamed;

public final class AndroidClientInfo extends ClientInfo {
    public final String device;
    public final String fingerprint;
    public final String hardware;
    public final String manufacturer;
    public final String model;
    public final String osBuild;
    public final String product;
    public final Integer sdkVersion;

    /**
     * Parameter order (sdkVersion, model, hardware, device, product, osBuild, manufacturer,
     * fingerprint) differs from the field declaration order. It is the order toString, equals and
     * hashCode walk, so a new field belongs in the same place in all four. No argument is checked,
     * so any may be null.
     */
    public AndroidClientInfo(
            Integer sdkVersion,
            String model,
            String hardware,
            String device,
            String product,
            String osBuild,
            String manufacturer,
            String fingerprint) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
    }

    @Override
    public String getDevice() {
        return this.device;
    }

    @Override
    public String getFingerprint() {
        return this.fingerprint;
    }

    @Override
    public String getHardware() {
        return this.hardware;
    }

    @Override
    public String getManufacturer() {
        return this.manufacturer;
    }

    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public String getOsBuild() {
        return this.osBuild;
    }

    @Override
    public String getProduct() {
        return this.product;
    }

    @Override
    public Integer getSdkVersion() {
        return this.sdkVersion;
    }

    @Override
    public String toString() {
        // Fields appear in constructor order. A null field is written as the text null, because
        // StringBuilder.append of a null reference prints it that way, for example
        // AndroidClientInfo{sdkVersion=null, model=...}.
        StringBuilder sb = StringUtils.newBuilder("AndroidClientInfo{sdkVersion=");
        sb.append(this.sdkVersion);
        sb.append(", model=");
        sb.append(this.model);
        sb.append(", hardware=");
        sb.append(this.hardware);
        sb.append(", device=");
        sb.append(this.device);
        sb.append(", product=");
        sb.append(this.product);
        sb.append(", osBuild=");
        sb.append(this.osBuild);
        sb.append(", manufacturer=");
        sb.append(this.manufacturer);
        sb.append(", fingerprint=");
        return StringUtils.appendAndBuild(sb, this.fingerprint, "}");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // AndroidClientInfo is final, so this check rejects null and every other class; another
        // ClientInfo subclass never equals this one, even with matching data.
        if (!(obj instanceof AndroidClientInfo)) {
            return false;
        }
        Integer sdkVersion = this.sdkVersion;
        // Each nested check compares one field null-safely and descends only on a match, so the
        // first differing field falls through to the final return false. Checks run in constructor
        // order.
        if (sdkVersion == null ? ((AndroidClientInfo) obj).sdkVersion == null : sdkVersion.equals(((AndroidClientInfo) obj).sdkVersion)) {
            String model = this.model;
            if (model == null ? ((AndroidClientInfo) obj).model == null : model.equals(((AndroidClientInfo) obj).model)) {
                String hardware = this.hardware;
                if (hardware == null ? ((AndroidClientInfo) obj).hardware == null : hardware.equals(((AndroidClientInfo) obj).hardware)) {
                    String device = this.device;
                    if (device == null ? ((AndroidClientInfo) obj).device == null : device.equals(((AndroidClientInfo) obj).device)) {
                        String product = this.product;
                        if (product == null ? ((AndroidClientInfo) obj).product == null : product.equals(((AndroidClientInfo) obj).product)) {
                            String osBuild = this.osBuild;
                            if (osBuild == null ? ((AndroidClientInfo) obj).osBuild == null : osBuild.equals(((AndroidClientInfo) obj).osBuild)) {
                                String manufacturer = this.manufacturer;
                                if (manufacturer == null ? ((AndroidClientInfo) obj).manufacturer == null : manufacturer.equals(((AndroidClientInfo) obj).manufacturer)) {
                                    String fingerprint = this.fingerprint;
                                    if (fingerprint == null ? ((AndroidClientInfo) obj).fingerprint == null : fingerprint.equals(((AndroidClientInfo) obj).fingerprint)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        Integer sdkVersion = this.sdkVersion;
        int i = 0;
        // Starts from the sdkVersion hash XOR 1000003, then for each later field multiplies by
        // 1000003 and XORs in that field's hash, letting int overflow wrap. For example, with
        // sdkVersion null the seed is 0 ^ 1000003 = 1000003 before the first multiply. Field order
        // matters: swapping the model and hardware values changes the result.
        int hashCode = (((sdkVersion == null ? 0 : sdkVersion.hashCode()) ^ 1000003) * 1000003) ^ (this.model == null ? 0 : this.model.hashCode());
        String hardware = this.hardware;
        int hashCode2 = ((hashCode * 1000003) ^ (hardware == null ? 0 : hardware.hashCode())) * 1000003;
        String device = this.device;
        int hashCode3 = (hashCode2 ^ (device == null ? 0 : device.hashCode())) * 1000003;
        String product = this.product;
        int hashCode4 = (hashCode3 ^ (product == null ? 0 : product.hashCode())) * 1000003;
        String osBuild = this.osBuild;
        int hashCode5 = (hashCode4 ^ (osBuild == null ? 0 : osBuild.hashCode())) * 1000003;
        String manufacturer = this.manufacturer;
        int hashCode6 = (hashCode5 ^ (manufacturer == null ? 0 : manufacturer.hashCode())) * 1000003;
        String fingerprint = this.fingerprint;
        // fingerprint is XORed in last with no multiply after it; i stays 0 when it is null.
        if (fingerprint != null) {
            i = fingerprint.hashCode();
        }
        return hashCode6 ^ i;
    }
}
