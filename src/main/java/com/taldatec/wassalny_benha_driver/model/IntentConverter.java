package com.taldatec.wassalny_benha_driver.model;

import android.content.Intent;
import android.os.Parcel;

import io.objectbox.converter.PropertyConverter;

/**
 * Stores a whole Intent (component and extras included) as its parcelled bytes.
 */
public class IntentConverter implements PropertyConverter<Intent, byte[]> {

    @Override
    public Intent convertToEntityProperty(byte[] databaseValue) {
        if (databaseValue == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(databaseValue, 0, databaseValue.length);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            // The extras are unparcelled lazily; this loader lets them read app classes such as Trip.
            intent.setExtrasClassLoader(IntentConverter.class.getClassLoader());
            return intent;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public byte[] convertToDatabaseValue(Intent entityProperty) {
        if (entityProperty == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            entityProperty.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
