package ua.lorrivel.scm;

/**
 * Package-private and final with no members, so nothing outside ua.lorrivel.scm can see it.
 */
final class Helper
{
}
