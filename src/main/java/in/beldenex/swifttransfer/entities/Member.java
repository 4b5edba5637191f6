package in.beldenex.swifttransfer.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Objects;

/**
 * A connected device. Equality and hash use only the address, so a Member built with any port and
 * name finds the entry for the same peer.
 */
public class Member implements Serializable {
    private final InetAddress inetAddress;
    private final int port;
    private String name;
    private ImageData imageData;

    public Member(InetAddress inetAddress, int port, String name) {
        this.inetAddress = inetAddress;
        this.port = port;
        this.name = name;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageData(ImageData imageData) {
        this.imageData = imageData;
    }

    /**
     * Null when no picture was received or it holds no bytes.
     */
    public Drawable getDp(Context context) {
        if (imageData == null || !imageData.isAvailable()) return null;
        return imageData.getDrawable(context);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Member member = (Member) o;
        return Objects.equals(inetAddress, member.inetAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(inetAddress);
    }

    @Override
    public String toString() {
        return "Member{" +
                "inetAddress=" + inetAddress +
                ", port=" + port +
                ", name='" + name + '\'' +
                '}';
    }
}
