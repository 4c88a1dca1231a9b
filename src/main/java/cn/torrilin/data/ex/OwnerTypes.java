/*
 * Holds the chain of declared types enclosing the value being decoded, innermost last, for
 * resolving field type variables. Each nested field or list element gets a copied chain with its
 * type appended, so siblings never see each other's additions.
 */
package cn.torrilin.data.ex;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;

class OwnerTypes {

	private Type[] ownerTypes;

	OwnerTypes(Type ownerType) {
		ownerTypes = new Type[] { ownerType };
	}

	OwnerTypes(OwnerTypes types, Type ownerType) {
		if (types == null) {
			ownerTypes = new Type[] { ownerType };
		} else {
			ownerTypes = Arrays.copyOf(types.ownerTypes, types.ownerTypes.length + 1);
			ownerTypes[ownerTypes.length - 1] = ownerType;
		}
	}

	Type getCurrentType() {
		return ownerTypes[ownerTypes.length - 1];
	}

	Type getGenericType(TypeVariable tv) {

		// resolve from the innermost owner outwards
		for (int index = ownerTypes.length - 1; index >= 0; index--) {
			Type t = getGenericType(ownerTypes[index], tv);
			if (t == null) {
				continue;
			} else if (!(t instanceof TypeVariable)) {
				return t;
			} else {
				tv = (TypeVariable) t;
			}
		}
		return null;
	}

	private static Type getGenericType(Type declaration, TypeVariable tv) {

		// A raw Class never supplies arguments itself, so the walk moves up generic superclasses
		// until a parameterized type declares the variable. It returns null at Object or at any
		// other kind of type.
		while (!Object.class.equals(declaration)) {

			if (declaration instanceof Class) {
				declaration = ((Class<?>) declaration).getGenericSuperclass();
			} else if (declaration instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) declaration;
				if (tv.getGenericDeclaration().equals(pt.getRawType())) {
					int index = 0;
					for (TypeVariable tvs : tv.getGenericDeclaration().getTypeParameters()) {
						if (tvs.equals(tv))
							break;
						index++;
					}
					// The argument is picked by the variable's position in its declaring class's
					// parameter list.
					return pt.getActualTypeArguments()[index];
				} else {
					declaration = ((Class<?>) pt.getRawType()).getGenericSuperclass();
				}
			} else {
				return null;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return Arrays.toString(ownerTypes);
	}
}
