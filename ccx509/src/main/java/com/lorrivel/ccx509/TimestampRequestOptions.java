package com.lorrivel.ccx509;

import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Опции для обращения к центру постановки временных меток.
 */
public class TimestampRequestOptions {
    private TriStateBoolean requestServerCertificate;
    private Set<String> serverList;
    private boolean addValidationInfo;

    /**
     * The set is stored as given, not copied. Options built by the same builder share it with the
     * builder, so later additions also appear in earlier built options.
     */
    private TimestampRequestOptions(TriStateBoolean requestServerCertificate,
                                    Set<String> serverList, boolean addValidationInfo) {
        this.requestServerCertificate = requestServerCertificate;
        this.serverList = serverList;
        this.addValidationInfo = addValidationInfo;
    }

    /**
     * Получает требуется ли в таймстемп сертификат TSA сервера.
     *
     * @return значение параметра.
     */
    public TriStateBoolean getRequestServerCertificate() {
        return requestServerCertificate;
    }

    /**
     * Получает список серверов для постановки таймстемпов.
     *
     * @return список серверов
     */
    public Set<? extends String> getServerList() {
        // Returns the stored set itself, not a copy.
        return serverList;
    }

    /**
     * Флаг необходимости сохранения информации, позволяющей осуществить проверку сертификатов
     * ключей и временного штампа в будущем.
     *
     * @return {@code true} если необходимо сохранить информацию для проверки.
     */
    public final boolean getAddValidationInfo() {
        return addValidationInfo;
    }

    /**
     * Получает по-умолчанию инстанцированный {@link Builder}.
     *
     * @return по-умолчанию инстанцированный {@link Builder}
     */
    public static final Builder getBuilder() {
        return new Builder();
    }

    /**
     * Строитель для {@link TimestampRequestOptions}. Не потокобезопасная имплементация.
     */
    public static class Builder {
        private TriStateBoolean requestServerCertificate;
        private Set<String> serverList;
        private boolean addValidationInfo;

        /**
         * Конструктор по-умолчанию. По-умолчанию не добавляет валидационную информацию.
         */
        protected Builder() {
            // LinkedHashSet keeps servers in insertion order and drops duplicates, so adding a
            // server twice keeps its first position.
            serverList = new LinkedHashSet<>();
            this.requestServerCertificate = TriStateBoolean.UNDEFINED;
            this.addValidationInfo = false;
        }

        /**
         * Обновляет билдер данными из других опций.
         *
         * @param options опции для обновления.
         * @return this
         */
        public Builder deriveFrom(TimestampRequestOptions options) {
            Builder builder = this;
            // Servers from the source are appended to the ones already added. The other two fields
            // are overwritten. A null options argument throws NullPointerException.
            builder.serverList.addAll(options.getServerList());
            builder.requestServerCertificate = options.getRequestServerCertificate();
            builder.addValidationInfo = options.addValidationInfo;
            return builder;
        }

        /**
         * Обновляет билдер списком серверов из опций штампа времени подписи.
         *
         * @param options опции для обновления.
         * @return this
         */
        public Builder deriveFrom(SignatureCreateOptions.TimestampOptions options) {
            Builder builder = this;
            builder.serverList.addAll(options.getTSAServers());
            // Resets both flags to their defaults, discarding any values set before this call.
            // Servers are still appended.
            builder.requestServerCertificate = TriStateBoolean.UNDEFINED;
            builder.addValidationInfo = false;
            return builder;
        }

        /**
         * Настройка запроса сертификата TSA сервера.
         *
         * @param value значение параметра.
         * @return this
         */
        public Builder enableRequestServerCertificate(boolean value) {
            // After this call the value is never UNDEFINED again, unless a later deriveFrom resets
            // it.
            requestServerCertificate = TriStateBoolean.valueOf(value);
            return this;
        }

        /**
         * Добавление списка серверов для постановки таймстемпов. Игнорирует {@code null}.
         *
         * @param servers список серверов
         * @return {@link Builder}
         */
        public Builder addServerList(Collection<? extends String> servers) {
            // A null collection is skipped. Null elements inside a non-null collection are still
            // added.
            if (null != servers)
                this.serverList.addAll(servers);
            return this;
        }

        /**
         * Добавление сервера для постановки таймстемпов. Игнорирует {@code null}.
         *
         * @param server сервер для постановки таймстемпов
         * @return {@link Builder}
         */
        public Builder addServer(String server) {
            if (null != server)
                serverList.add(server);
            return this;
        }

        /**
         * Устанавливает флаг необходимости сохранения информации, позволяющей осуществить проверку сертификатов
         * ключей и временного штампа в будущем.
         *
         * @param value устанавливаемое значение.
         * @return this
         */
        public final Builder setAddValidationInfo(boolean value) {
            this.addValidationInfo = value;
            return this;
        }

        /**
         * Строит финальные опции {@link TimestampRequestOptions}.
         *
         * @return финальные опции
         */
        public TimestampRequestOptions build() {
            return new TimestampRequestOptions(
                    requestServerCertificate, serverList, addValidationInfo
            );
        }
    }
}
