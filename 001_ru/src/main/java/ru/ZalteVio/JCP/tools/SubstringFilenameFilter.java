package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.FilenameFilter;

/** Класс-фильтр. Наследник интерфейса FilenameFilter. 
 * Используется для получения списка имен файлов, 
 * содержащих заданную подстроку. */

class SubstringFilenameFilter implements FilenameFilter {

/** Подстрока, по которой отбираются файлы. */	

private String substring = null;

/** Конструктор.
* @param substring Подстрока, по которой отбираются файлы. */

public SubstringFilenameFilter ( String substring ) 
{ this.substring= substring; }

/** Функция, определяющая факт вхождения строки во множество. */

public boolean accept( File dir, String name ) 
{ return name.indexOf ( substring ) != -1; }
}
