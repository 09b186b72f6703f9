/*
 * Three update states: none needed, optional update, or forced update.
 */
package com.cyvara.vpn.core.update

enum class UpdateRequirement { UP_TO_DATE, OPTIONAL, FORCED }
