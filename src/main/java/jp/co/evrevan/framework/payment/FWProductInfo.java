/*
 * Holder for product fields. It can pass between Android components as a Parcelable and can be
 * copied with clone.
 */
package jp.co.evrevan.framework.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品情報（サーバの商品リストとストアの詳細）
 */
public class FWProductInfo implements Parcelable, Cloneable {
	public String id;
	public String productId;
	public String name;
	public String icon;
	public String message;
	public String price;
	public String title;
	public String description;

	public FWProductInfo() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. A field added to one method
	 * but not the other shifts values into the wrong fields.
	 */
	private FWProductInfo(Parcel source) {
		id = source.readString();
		productId = source.readString();
		name = source.readString();
		icon = source.readString();
		message = source.readString();
		price = source.readString();
		title = source.readString();
		description = source.readString();
	}

	@Override
	public FWProductInfo clone() {
		try {
			// Shallow copy: the new object refers to the same String instances.
			return (FWProductInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeString(message);
		dest.writeString(price);
		dest.writeString(title);
		dest.writeString(description);
	}

	/**
	 * Android looks up the static CREATOR field to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<FWProductInfo> CREATOR = new Creator<FWProductInfo>() {
		@Override
		public FWProductInfo[] newArray(int size) {
			return new FWProductInfo[size];
		}

		@Override
		public FWProductInfo createFromParcel(Parcel source) {
			return new FWProductInfo(source);
		}
	};
}
