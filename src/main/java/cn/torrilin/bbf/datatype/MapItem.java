package cn.torrilin.bbf.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks fields copied by SequenceMap.fromObject and toObject; RUNTIME retention lets reflection
 * find it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD } )
public @interface MapItem
{
}
/*
 * In this object, fields marked with MapItem will be saved.
 * Fields which have not been filled in when saving will be ignored.
 * You should set the corresponding fields to null if you do not need them.
 * */
