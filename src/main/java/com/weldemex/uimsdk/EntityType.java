/*
 * Package-private set of sender kinds, used by ChatMessage.SenderType.
 */
package com.weldemex.uimsdk;

enum EntityType 
{
	Unknown,
	Agent,
	User
}
