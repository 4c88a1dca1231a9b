/*
 * Binds one reflected field to its DerMember settings and moves its value between an object and
 * DER. set decides whether a value belongs to this field, by context number and, for skippable
 * fields, by tag, and then stores the result of DerEncoding.decode. encode reads the field and
 * writes it through DerEncoding.encode, adding the context-specific tag byte. compareTo orders
 * fields by annotated index.
 */
package cn.torrilin.data.ex;

import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
class DerField implements Comparable<DerField> {

	private Field field;
	private DerMemberSetting setting;

	public DerField(Field field, DerMember setting, boolean isChoice) {
		// Lets private fields be read and written through reflection.
		field.setAccessible(true);
		this.field = field;
		this.setting = new DerMemberSetting(setting, isChoice);
	}

	@Override
	public int compareTo(DerField other) {

		// Fields with equal indexes compare as equal.
		int myIndex = setting.index();
		int yourIndex = other.setting.index();
		if (myIndex > yourIndex)
			return 1;
		if (myIndex < yourIndex)
			return -1;
		return 0;
	}

	public boolean set(DerValue data, Object container, OwnerTypes ownerType) throws Exception {
		byte tag = setting.tag();

		if (setting.isContextSpecific()) {
			// Returning false lets the caller try the next field with the same value.
			if (!data.isContextSpecific(setting.contextSpecific())) {
				return false;
			}
		}

		if (setting.isExplicit()) {
			// An explicit wrapper holds the real value as its first inner TLV.
			data = data.data.getDerValue();
		}

		// a field that may be skipped must match the tag of the value
		if (!setting.isContextSpecific() && (setting.optional() || setting.defaultValue().length() > 0)) {
			// Choice members count as optional here too. Tag 0 asks whether the field's type
			// accepts the data's tag; otherwise the tags must match exactly.
			if (tag == 0) {
				if (!DerEncoding.isTagAssignable(data.tag, field.getGenericType()))
					return false;
			} else {
				if (tag != data.tag)
					return false;
			}
		}

		Type t = field.getGenericType();
		// A resolved type variable starts a new chain holding only the resolved type; other field
		// types are appended to the current chain.
		if (t instanceof TypeVariable) {
			t = ownerType.getGenericType((TypeVariable) t);
			ownerType = new OwnerTypes(t);
		} else {
			ownerType = new OwnerTypes(ownerType, t);
		}
		field.set(container, DerEncoding.decode(data, tag, ownerType));
		return true;
	}

	public boolean encode(Object obj, DerOutputStream out) throws Exception {

		Object fieldValue = field.get(obj);
		if (fieldValue == null) {
			// a missing optional or defaulted field is not encoded
			if (setting.defaultValue().length() > 0 || setting.optional())
				return false;

			// A required null field declared exactly as List is written as an empty list rather
			// than NULL.
			if (field.getType().equals(List.class)) {
				fieldValue = new ArrayList<>();
			}
		}

		if (setting.isContextSpecific()) {

			DerOutputStream tmp = new DerOutputStream();
			DerEncoding.encode(fieldValue, tmp, setting.tag(), field.getGenericType());

			if (setting.isExplicit()) {
				// 0xA0 sets the context class and constructed bits; for n=2 the full inner TLV is
				// wrapped in A2 len.
				out.write((byte) (0xA0 | setting.contextSpecific()),
						tmp.toByteArray());
			} else {
				// implicit: replace the tag, keep the constructed bit
				byte[] data = tmp.toByteArray();
				// Only the first byte is replaced and the length and content are copied, so the
				// inner tag must be one byte. Example: SEQUENCE 0x30 with n=1 gives 0xA1, and
				// INTEGER 0x02 with n=0 gives 0x80.
				out.write((byte) (0x80 | setting.contextSpecific()
						| (data[0] & 0x20)));
				out.write(data, 1, data.length - 1);
			}

		} else {
			DerEncoding.encode(fieldValue, out, setting.tag(), field.getGenericType());
		}

		return true;
	}
}
