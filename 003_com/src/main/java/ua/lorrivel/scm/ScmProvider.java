package ua.lorrivel.scm;

public interface ScmProvider extends AutoCloseable
{
    /**
     * Redeclared without a throws clause, so try-with-resources over a provider needs no catch for
     * Exception.
     */
    void close();

    // Захватить список всех подключенных криптосредств.
    ScmSlotId[] get_media_list() throws ScmException;

    // Получить информтацию о средстве по его ID из списка, полученного get_media_list
    ScmMediaInfo get_media_info(ScmSlotId slot) throws ScmException;

    // Открыть сессию с носителем
    ScmSession open_session(ScmSlotId slot, boolean read_write) throws ScmException;

    ScmMediaType getMediaType();

    // Создать новый слот с заданными PIN-кодами и меткой
    ScmSlotId createNewSlot(char[] so_pin, char[] user_pin, String label) throws ScmException;

    // Сбросить PIN-код пользователя для слота
    void resetPin(ScmSlotId slot, char[] so_pin, char[] new_pin) throws ScmException;
}
