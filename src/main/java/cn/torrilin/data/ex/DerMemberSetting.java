/*
 * Wraps a DerMember annotation, splits its contextSpecific int into a context number and
 * EXPLICIT/IMPLICIT flags, and treats every member of a CHOICE as optional and implicit.
 */
package cn.torrilin.data.ex;

public class DerMemberSetting {
	
	private DerMember setting;
	private boolean isChoice;
	
	public DerMemberSetting(DerMember setting, boolean isChoice) {
		this.setting = setting;
		this.isChoice = isChoice;
	}
	
	public int index() {
		return setting.index();
	}
	
	public byte tag() {
		return setting.tag();
	}
	
	public String defaultValue() {
		return setting.defaultValue();
	}
	
	public boolean optional() {
		// Making choice members optional lets choice encoding skip null alternatives and decoding
		// skip tag mismatches.
		if(isChoice || setting.optional()) 
			return true;
		else
			return false;
	}
	
	public byte contextSpecific() {
		return (byte) (setting.contextSpecific() & 0xff);
	}
	
	public boolean isExplicit() {
		if((setting.contextSpecific() & DerMember.EXPLICIT) > 0)
			return true;
		else
			return false;
	}
	
	public boolean isImplicit() {
		if(isChoice || (setting.contextSpecific() & DerMember.IMPLICIT) > 0)
			return true;
		else
			return false;
	}
	
	public boolean isContextSpecific() {
		 // INVALID is the sign bit, so any value with that bit clear counts: EXPLICIT|2
		 // (0x10000002) does, and the default INVALID does not.
		 if((setting.contextSpecific() & DerMember.INVALID) == 0)
			 return true;
		 else
			 return false;
	}

	@Override
	public String toString() {
		return "DerMemberSetting [setting=" + setting + ", isChoice=" + isChoice + "]";
	}
}
